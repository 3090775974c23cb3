/*
 * JUnit tests of the JavaFX main window. Each test opens the window through Controller.show, acts
 * on its controls on the FX thread through the Stands helpers, and waits with timeouts for fields,
 * alerts, the result log or files to change. The tests cover loading server fields from the
 * settings file, keyboard shortcuts, the receiver port request, the full automatic setup, stopping
 * it with Escape, and saving with no result.
 */
package sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sample.Stands.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.Before;
import org.junit.Test;

/**
 * The main window, the receiver port request, the automatic setup and saving its
 * result.
 */
public class ControllerTest extends Stands {
    /**
     * Must equal the main window's title, because waitStage is given this text to find the window.
     */
    private static final String TITLE = "Приложение настройки модемов";

    @Before
    public void noSettingsFile() throws Exception {
        // Each test starts without a settings file, so saved values and written results come only
        // from that test.
        Files.deleteIfExists(settingsFile().toPath());
    }

    private static Stage openMainWindow() throws Exception {
        // Controller.show runs on the FX thread; waitStage then returns the window once it
        // appears.
        fx(() -> {
            Controller.show();
            return null;
        });
        return waitStage(TITLE);
    }

    private static void press(Stage stage, KeyCode code, boolean shift) throws Exception {
        fxRun(() -> {
            Parent root = stage.getScene().getRoot();
            // Every key is sent to the scene root with Ctrl held and Shift as given, so KeyCode.S
            // means Ctrl+S.
            root.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, true, false, false));
        });
    }

    @Test
    public void settingsFileFillsServerFieldsAndShortcutsFillThem() throws Exception {
        // The server address and port come from this file, and ports is an empty list.
        Files.write(settingsFile().toPath(), "{\"server\":{\"address\":\"10.1.2.3\",\"port\":7202},\"ports\":[]}".getBytes());
        Stage stage = openMainWindow();
        TextField address = node(stage, "textFieldServerAddress");
        TextField port = node(stage, "textFieldReceiverPort");
        // Waits up to 10 seconds for the file values; the port field is checked right after.
        waitFor(() -> "10.1.2.3".equals(address.getText()), 10000);
        assertEquals("7202", port.getText());

        // Ctrl+Shift+Q resets the server fields to localhost and the admin login, and shows the
        // help alert.
        press(stage, KeyCode.Q, true);
        assertEquals("localhost", address.getText());
        assertEquals("admin", ((TextField) node(stage, "textFieldLogin")).getText());
        assertTrue(alerts().contains("Справка по работе с приложением. null"));
    }

    /** Starts the automatic setup against the stand-ins and confirms every channel. */
    private static void startAutomaticSetup(Stage stage) throws Exception {
        fxRun(() -> {
            ((TextField) stage.getScene().lookup("#textFieldServerAddress")).setText("127.0.0.1");
            ((TextField) stage.getScene().lookup("#textFieldLogin")).setText(LOGIN);
            ((TextField) stage.getScene().lookup("#textFieldPassword")).setText(PASSWORD);
            ((Button) stage.getScene().lookup("#buttonStartSetup")).fire();
        });
        Stage select = waitStage("Выбор каналов модема");
        fxRun(() -> ((Button) select.getScene().lookup("#buttonConfirm")).fire());
    }

    @Test
    public void requestPortFillsReceiverPortOrShowsAuthorizationError() throws Exception {
        Stage stage = openMainWindow();
        TextField port = node(stage, "textFieldReceiverPort");
        fxRun(() -> {
            ((TextField) stage.getScene().lookup("#textFieldServerAddress")).setText("127.0.0.1");
            ((TextField) stage.getScene().lookup("#textFieldLogin")).setText(LOGIN);
            ((TextField) stage.getScene().lookup("#textFieldPassword")).setText(PASSWORD);
            // The port field is emptied so that the later wait only passes once the request has
            // filled it.
            port.setText("");
        });
        // Ctrl+D requests the receiver port using the correct login and password.
        press(stage, KeyCode.D, false);
        waitFor(() -> "7101".equals(port.getText()), 20000);
        assertTrue(alerts().contains("Успешное определение порта Порт:\t7101"));

        // A wrong password sent through the button must produce the authorization error alert.
        fxRun(() -> ((TextField) stage.getScene().lookup("#textFieldPassword")).setText("wrong"));
        fxRun(() -> ((Button) stage.getScene().lookup("#buttonRequestPort")).fire());
        waitFor(() -> {
            try {
                return alerts().contains("Ошибка получения порта Ошибка:\nОшибка авторизации: проверьте правильность логина / пароля ");
            } catch (Exception e) {
                return false;
            }
        }, 20000);
    }

    @Test
    public void automaticSetupMapsEveryNumberToItsPortAndSaves() throws Exception {
        Stage stage = openMainWindow();
        startAutomaticSetup(stage);

        TextArea log = node(stage, "textAreaResult");
        // Waits up to 3 minutes for the log line that reports the settings file.
        waitFor(() -> log.getText().contains("Файл настроек модема"), 180000);
        assertTrue(log.getText(), log.getText().contains("Результат настройки: Определено каналов:     2 /     2 ;"));
        // Both the application's settings file and the driver settings file must map each phone to
        // its expected port.
        assertEquals(modemPorts, portsOf(read(settingsFile())));
        assertEquals(modemPorts, portsOf(read(driverSettingsFile())));

        // Ctrl+S writes the last result again
        Files.delete(settingsFile().toPath());
        press(stage, KeyCode.S, false);
        assertEquals(modemPorts, portsOf(read(settingsFile())));
    }

    @Test
    public void escapeDuringAutomaticSetupStopsItsCallsAndSavesNothing() throws Exception {
        // The @Before method removes only the settings file, so the driver file is removed here as
        // well before checking that neither gets written.
        Files.deleteIfExists(driverSettingsFile().toPath());
        Stage stage = openMainWindow();
        startAutomaticSetup(stage);
        TextArea log = node(stage, "textAreaResult");
        // the call port is known and the next number is being dialled
        waitFor(() -> log.getText().contains("Начало определение COM-порта для номера"), 60000);

        press(stage, KeyCode.ESCAPE, false);
        // Waits up to 10 seconds until no thread named "resolve call channel" remains; after that,
        // every modem port must have no open handle.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("resolve call channel")), 10000);
        for (String port : modemPorts.values()) {
            assertEquals(port, 0, openPortCount(port));
        }
        assertFalse(settingsFile().exists());
        assertFalse(driverSettingsFile().exists());
    }

    @Test
    public void saveWithoutResultLogsError() throws Exception {
        Stage stage = openMainWindow();
        fxRun(() -> ((Button) stage.getScene().lookup("#buttonSaveResult")).fire());
        assertTrue(((TextArea) node(stage, "textAreaResult")).getText()
                .contains("Ошибка Настройки модема не сконфигурированы"));
        assertTrue(!settingsFile().exists());
    }

    /**
     * Parses a saved settings JSON, checks its server address, and maps each entry's phone to its
     * port; a repeated phone keeps the last port.
     */
    private static Map<String, String> portsOf(String json) {
        JsonObject config = JsonParser.parseString(json).getAsJsonObject();
        assertEquals("127.0.0.1", config.getAsJsonObject("server").get("address").getAsString());
        Map<String, String> ports = new HashMap<>();
        JsonArray array = config.getAsJsonArray("ports");
        array.forEach(port -> ports.put(port.getAsJsonObject().get("phone").getAsString(),
                port.getAsJsonObject().get("port").getAsString()));
        return ports;
    }
}
