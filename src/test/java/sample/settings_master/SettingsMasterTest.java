/*
 * Drives the server settings dialog and the GSM/GPRS modems dialog through JavaFX against the
 * server that Stands starts. One test checks three things: leaving the address field probes the
 * server and fills in the driver port, the probe's connection gets closed, and Next leads on to
 * the modems dialog. Another adds modems and reads the saved config back from the driver settings
 * file. Modem equality is checked without any window.
 */
package sample.settings_master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static sample.Stands.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.Test;

import sample.Stands;

import sample.core.ServerInfo;
import sample.settings_master.gsm_gprs_modem_settings.FXMLGSMGPRSSettingsDialogController;
import sample.settings_master.gsm_gprs_modem_settings.GSMGPRSModem;
import sample.settings_master.server_settings.FXMLServerSettingsDialogController;

/**
 * The Delta regime's server settings dialog and GSM/GPRS modems dialog.
 */
public class SettingsMasterTest extends Stands {
    /**
     * Both the Next-button test and the direct-open test find the modems dialog by this title.
     */
    private static final String MODEMS_TITLE = "Настройка GSM GRPS модемов";

    @Test
    public void leavingAddressFindsDriverPortAndNextOpensModems() throws Exception {
        // show() must run on the JavaFX thread, so it goes through fx.
        fx(() -> {
            FXMLServerSettingsDialogController.show();
            return null;
        });
        Stage stage = waitStage("Настройки сервера");
        TextField address = node(stage, "textFieldServerAddress");
        TextField port = node(stage, "textFieldDriverPort");
        fxRun(() -> {
            // The stage is focused first so the field can really gain focus, and the text is set
            // while the field holds focus so that the later move counts as leaving it.
            stage.requestFocus();
            address.requestFocus();
            address.setText("127.0.0.1");
        });
        // Moving focus before the field actually has it would not count as leaving it, so the test
        // waits for focus first.
        waitFor(address::isFocused, 5000);
        fxRun(port::requestFocus);
        // Leaving the address field starts the probe, which writes the driver port it found into
        // the port field.
        waitFor(() -> "7101".equals(port.getText()), 10000);
        // the probe's connection is closed once the hint is shown
        waitFor(() -> halfClosedToDriverPort() == 0, 5000);

        // Next must open the modems dialog, and waitStage gives it 20 seconds to appear.
        fxRun(() -> ((Button) stage.getScene().lookup("#buttonNext")).fire());
        waitStage(MODEMS_TITLE);
    }

    @Test
    public void addsCheckedModemsAndSavesThem() throws Exception {
        fx(() -> {
            FXMLGSMGPRSSettingsDialogController.show(new ServerInfo("127.0.0.1", 7101));
            return null;
        });
        Stage stage = waitStage(MODEMS_TITLE);
        ListView<GSMGPRSModem> list = node(stage, "listAddedModems");
        Label state = node(stage, "labelModemState");
        fxRun(() -> {
            ((TextField) stage.getScene().lookup("#textFieldModemPort")).setText("7101");
            ((TextField) stage.getScene().lookup("#textFieldModemIPAddress")).setText("127.0.0.1");
        });
        // the server stand-in listens on 7101, so the modem's address accepts a connection
        waitFor(() -> String.valueOf(state.getStyle()).contains("lime"), 10000);
        // Only the first modem points at a listening port, yet the second is still added, so
        // adding does not need a reachable address. The third, whose phone is blank, is refused,
        // which leaves two items.
        addModem(stage, "127.0.0.1", "7101", "89000000011");
        addModem(stage, "127.0.0.1", "9900", "89000000012");
        addModem(stage, "127.0.0.1", "9901", " ");
        assertEquals(2, (int) fx(() -> list.getItems().size()));

        // fxRun returns only after the button's handler has run, and the file is read straight
        // after, so the save must be complete by then.
        fxRun(() -> ((Button) stage.getScene().lookup("#buttonSaveConfig")).fire());
        JsonObject config = JsonParser.parseString(read(driverSettingsFile())).getAsJsonObject();
        assertEquals(7101, config.getAsJsonObject("server").get("port").getAsInt());
        JsonArray ports = config.getAsJsonArray("ports");
        assertEquals(2, ports.size());
        assertEquals("89000000012", ports.get(1).getAsJsonObject().get("phone").getAsString());
        assertEquals("9900", ports.get(1).getAsJsonObject().get("port").getAsString());
        assertEquals("IP_OUT", ports.get(1).getAsJsonObject().get("type").getAsString());
    }

    /** This program's connections to the driver port that the server has closed and it has not. */
    private static long halfClosedToDriverPort() {
        // A socket descriptor links to "socket:[inode]", so a table row belongs to this process
        // only when that text is among its open files.
        List<String> files = openFiles();
        long count = 0;
        // IPv4 and IPv6 connections are listed in separate tables, and both are read.
        for (String table : new String[]{"/proc/net/tcp", "/proc/net/tcp6"}) {
            try {
                for (String line : Files.readAllLines(Paths.get(table))) {
                    // remote address, state (08: close wait) and inode
                    String[] fields = line.trim().split("\\s+");
                    // After the split, index 2 holds the remote address with its port in
                    // hexadecimal, index 3 the state and index 9 the inode. The header row never
                    // matches because its remote column holds a title.
                    if (fields[2].endsWith(":1BBD") && fields[3].equals("08") && files.contains("socket:[" + fields[9] + "]")) {
                        count++;
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return count;
    }

    private static void addModem(Stage stage, String address, String port, String phone) throws Exception {
        // All three fields are set and Add is fired in one FX task, so the handler sees the new
        // values together.
        fxRun(() -> {
            ((TextField) stage.getScene().lookup("#textFieldModemIPAddress")).setText(address);
            ((TextField) stage.getScene().lookup("#textFieldModemPort")).setText(port);
            ((TextField) stage.getScene().lookup("#textFieldPhoneNmber")).setText(phone);
            ((Button) stage.getScene().lookup("#buttonAddModem")).fire();
        });
    }

    @Test
    public void modemsAreEqualByPhoneAddressAndPortText() {
        GSMGPRSModem modem = new GSMGPRSModem("8900", "10.0.0.1", "80");
        assertEquals(modem, new GSMGPRSModem("8900", "10.0.0.1", "80"));
        assertEquals(modem.hashCode(), new GSMGPRSModem("8900", "10.0.0.1", "80").hashCode());
        // The port text is compared as written, so "80" and "080" differ. A modem built with the
        // two-argument constructor also differs, even with the same address and port.
        assertNotEquals(modem, new GSMGPRSModem("8900", "10.0.0.1", "080"));
        assertNotEquals(modem, new GSMGPRSModem("10.0.0.1", "80"));
    }
}
