/*
 * Drives the Swing windows against the programs that Stands started. The main dialog must pass its
 * server fields on to manual channel setup. The setup must build its grid from the server's
 * channels and save every number to the driver settings file. The debug panel must talk to a
 * modem, send an SMS through the modem bank and release its port when closed. Private controls are
 * reached by reflection and clicked on the Swing event thread.
 */
package sample.swing_ui;

import static org.junit.Assert.assertEquals;
import static sample.Stands.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Container;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import sample.Stands;

import sample.core.ComPort;
import sample.core.SerialPortController;
import sample.core.ServerInfo;

/**
 * The Swing main window, manual setup and COM port debug panel.
 */
public class SwingWindowsTest extends Stands {

    /**
     * Reads a private field declared on the object's own class, not an inherited one, and casts it
     * to the type the caller assigns. A wrong name throws NoSuchFieldException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    /**
     * Blocks until the runnable has run on the event thread. Calling it from that thread throws an
     * Error.
     */
    private static void swing(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    @Test
    public void mainDialogOpensManualSetupWithItsServerFields() throws Exception {
        MainDialog mainDialog = new MainDialog();
        swing(() -> mainDialog.setVisible(true));
        ((JTextField) field(mainDialog, "jTextFieldServerAddress")).setText("127.0.0.1");
        ((JTextField) field(mainDialog, "jTextFieldServerPort")).setText("7102");
        ((JTextField) field(mainDialog, "jTextFieldLogin")).setText(LOGIN);
        ((JTextField) field(mainDialog, "jPasswordField")).setText(PASSWORD);
        AbstractButton manualSetup = field(mainDialog, "jButtonManualSetup");
        // The click opens manual channel setup, which is found below as the visible
        // ManualChannelSetup frame.
        swing(manualSetup::doClick);

        ManualChannelSetup manualChannelSetup = (ManualChannelSetup) Arrays.stream(Frame.getFrames())
                .filter(frame -> frame instanceof ManualChannelSetup && frame.isVisible())
                .findFirst().get();
        // The setup's serverInfo carries the four typed values, with the port parsed from "7102".
        ServerInfo serverInfo = field(manualChannelSetup, "serverInfo");
        assertEquals("127.0.0.1", serverInfo.getServerAddress());
        assertEquals(7102, serverInfo.getServerPort());
        assertEquals(LOGIN, serverInfo.getLogin());
        assertEquals(PASSWORD, serverInfo.getPassword());
    }

    @Test
    public void manualSetupBuildsGridAndSavesNumbers() throws Exception {
        // Deleting the file first means its appearance below proves that this save wrote it.
        Files.deleteIfExists(driverSettingsFile().toPath());
        ManualChannelSetup setup = new ManualChannelSetup();
        setup.setServerInfo(new ServerInfo("127.0.0.1", 7101, LOGIN, PASSWORD));
        swing(() -> setup.setVisible(true));
        AbstractButton request = field(setup, "jButtonRequestChannel");
        swing(request::doClick);
        // the grid is added to jPanel2 after its progress bar
        waitFor(() -> setup.jPanel2.getComponentCount() == 2
                && ((Container) setup.jPanel2.getComponent(1)).getComponentCount() == 6 + 6 * modemPorts.size(), 20000);
        // The grid holds six header components, then six per modem row. In row r the port label
        // sits at 6 + 6r and the phone field at 11 + 6r, the last cell of the row. With two modems
        // that makes 18 components, with row 1's label at 12 and its field at 17.
        Container grid = (Container) setup.jPanel2.getComponent(1);
        Map<String, JTextField> phoneFields = new HashMap<>();
        for (int row = 0; row < modemPorts.size(); row++) {
            phoneFields.put(((JLabel) grid.getComponent(6 + 6 * row)).getText(), (JTextField) grid.getComponent(11 + 6 * row));
        }
        // the first number is completed from its beginning, the second typed whole and confirmed
        JTextField first = phoneFields.get(modemPorts.get(PHONES[0]));
        JTextField second = phoneFields.get(modemPorts.get(PHONES[1]));
        // Typing the first six digits of PHONES[0] completes the field to the full number, as the
        // assertion below expects.
        swing(() -> first.setText(PHONES[0].substring(0, 6)));
        swing(() -> {
            second.setText(PHONES[1]);
            // postActionEvent acts like pressing Enter, which confirms the typed number.
            second.postActionEvent();
        });
        assertEquals(PHONES[0], first.getText());

        AbstractButton save = field(setup, "jButtonSaveConfiguration");
        // invokeLater lets the click run without this thread waiting on it, and the test polls for
        // the file instead.
        SwingUtilities.invokeLater(save::doClick);
        waitFor(() -> driverSettingsFile().exists(), 10000);
        Map<String, String> ports = new HashMap<>();
        JsonObject config = JsonParser.parseString(read(driverSettingsFile())).getAsJsonObject();
        config.getAsJsonArray("ports").forEach(port -> ports.put(port.getAsJsonObject().get("phone").getAsString(),
                port.getAsJsonObject().get("port").getAsString()));
        // Every phone must be saved with the port that the modem bank reported for it.
        assertEquals(modemPorts, ports);
        assertEquals(7101, config.getAsJsonObject("server").get("port").getAsInt());
    }

    @Test
    public void debugPanelShowsReplyAndSendsSms() throws Exception {
        String phone = PHONES[0];
        ComPortDebugPanel panel = new ComPortDebugPanel();
        // The panel opens the port of the modem for PHONES[0], as printed by the modem bank.
        panel.setComPort(new ComPort(modemPorts.get(phone)));
        swing(() -> panel.setVisible(true));
        // The test polls the panel's controller until its serial port is open, counting a
        // reflection failure as not ready yet.
        waitFor(() -> {
            try {
                SerialPortController controller = field(panel, "serialPortController");
                return controller != null && controller.getSerialPort().isOpened();
            } catch (Exception e) {
                return false;
            }
        }, 10000);
        JTextArea log = field(panel, "jTextArea1");
        ((JTextField) field(panel, "textFieldAtCommand")).setText("AT+CCID");
        AbstractButton send = field(panel, "buttonSend");
        swing(send::doClick);
        // The modem's CCID reply must appear in the panel's log text.
        waitFor(() -> log.getText().contains("+CCID: 8970"), 10000);

        ((JTextField) field(panel, "jTextFieldPhoneNumber")).setText("+79990000001");
        ((JTextField) field(panel, "jTextFieldSMSText")).setText("Связь есть");
        AbstractButton sendSms = field(panel, "jButtonSendSMS");
        swing(sendSms::doClick);
        // The modem bank prints each SMS it receives, so the Cyrillic text has to survive the
        // UTF-8 path through the bank's output.
        waitFor(() -> bankLines.contains("SMS from " + phone + " to +79990000001: Связь есть"), 10000);
        // closing the window releases its port
        swing(panel::dispose);
        // Zero descriptors on the resolved device means that disposing the panel closed the port.
        waitFor(() -> openPortCount(modemPorts.get(phone)) == 0, 5000);
    }
}
