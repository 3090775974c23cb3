/*
 * Drives the main modem setup window: it fills the server settings panel from a saved settings
 * file, then runs automatic COM-port resolution against the server and prints each stage to the
 * result text area. The start button builds a new ComPortResolver from the entered server data and
 * registers this controller as its listener. The listener callbacks append log lines and keep the
 * three action buttons disabled from onStart until onResult. onResult stores the ResolveResult
 * that the save and manual-setup buttons then use. Closing the window by its close button or by
 * Escape interrupts the current resolver.
 */
package sample;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import sample.core.ComPort;
import sample.core.ComPortResolver;
import sample.core.Phone;
import sample.core.ResolveResult;
import sample.core.ServerInfo;
import sample.core.intefaces.IComPortResolveListener;
import sample.core.properties.LogProperty;
import sample.core.prototype.RealComPortList;
import sample.core.prototype.ServerChannelsRequest;
import sample.io.FileLoader;
import sample.ui.HelpValues;
import sample.ui.com_port_debug.FXMLComPortDebugController;
import sample.ui.manual_channels_setup.FXMLManualChannelsSetupController;
import sample.ui.server_settings_panel.FXMLServerSettingsPanelController;

public class Controller implements Initializable, IComPortResolveListener {
    /**
     * Backs the result text area through a binding, so all output goes through log rather than the
     * text area.
     */
    private LogProperty log = new LogProperty();
    public TextArea textAreaResult;
    public VBox vBoxHeader;
    public Button buttonStartSetup;
    /**
     * Starts as an unconfigured resolver so that onClose always has an object to interrupt, even
     * if setup was never started; each start replaces it.
     */
    private ComPortResolver comPortResolver = new ComPortResolver();
    /**
     * Stays null until the first onResult; the save handler checks for null, but manual setup
     * passes it on as it is.
     */
    private ResolveResult resolveResult = null;
    public Button buttonManualSetup;
    @FXML
    private FXMLServerSettingsPanelController serverSettingsPanelController;
    public Button buttonSaveResult;
    @FXML
    private Button buttonShowConsole;

    /**
     * The bound text property follows log, so log.clear() and addLog calls show up in the text
     * area without touching it directly.
     */
    private void initLog() {
        textAreaResult.textProperty().bind(log);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Reads and parses the settings file on a separate thread; any exception, or a null parse
        // result, leaves the panel fields as they are.
        Thread loadSettingsThread = new Thread(() -> {
            try {
                String settingsFile = FileLoader.loadSettingsFile();
                ServerInfo parsedServerInfo = ComPortResolver.parseJsonAsServerInfo(settingsFile);
                if (parsedServerInfo != null) {
                    serverSettingsPanelController.setServerInfo(parsedServerInfo);
                }
            } catch (IOException ignored) {
            } catch (Exception ignored) {
            }
        });
        loadSettingsThread.setName("loadSettingsThread");
        loadSettingsThread.start();

        initLog();

        // Each run clears the log first, so only the current attempt's messages stay visible.
        buttonStartSetup.setOnAction(event -> {
            log.clear();
            String serverAddress = serverSettingsPanelController.getServerAddress();
            String receiverPortText = serverSettingsPanelController.getReceiverPortText();
            String login = serverSettingsPanelController.getLogin();
            String password = serverSettingsPanelController.getPassword();

            // An invalid port text ends the handler before any resolver is built; getReceiverPort
            // is only read once checkPort has accepted the text.
            if (!serverSettingsPanelController.checkPort(receiverPortText)){
                return;
            }
            int port = serverSettingsPanelController.getReceiverPort();
            ServerInfo serverInfo = new ServerInfo(serverAddress, port, login, password);
            ServerChannelsRequest source = new ServerChannelsRequest(serverInfo);
            RealComPortList comPortList = new RealComPortList();

            // A new resolver per run means listeners registered on earlier runs stay on the old
            // object and are not added twice to this one.
            comPortResolver = new ComPortResolver(source, comPortList);
            comPortResolver.setServerInfo(serverInfo);
            comPortResolver.addListener(this);
            comPortResolver.start();
        });
        buttonShowConsole.setOnAction(event -> {
            try {
                FXMLComPortDebugController.show();
            } catch (IOException e) {
                Logger.getLogger(Controller.class.getName()).log(Level.SEVERE, null, e);
            }
        });

        buttonManualSetup.setOnAction(event -> {
            try {
                ServerInfo serverInfo = serverSettingsPanelController.getServerInfo();
                FXMLManualChannelsSetupController.showManualChannelSetup(serverInfo, resolveResult);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });

        // Saving goes through the most recent resolver and needs a result from a finished run;
        // otherwise it only logs an error message.
        buttonSaveResult.setOnAction(event -> {
            if (resolveResult != null){
                comPortResolver.saveResolveResult(resolveResult);
            } else {
                log.addExceptionLog("Настройки модема не сконфигурированы. Запустите автоматическую настройку.");
            }
        });

        // Called last, after all handlers are set; runLater defers the dialog, so initialize
        // returns first.
        showInitialHelpDialog(HelpValues.MAIN_INIT_HELP_TEXT);
    }

    /**
     * Joins port names with commas and no spaces, e.g. ports COM3 and COM5 give "COM3,COM5"; an
     * empty array gives an empty string.
     */
    private static String getComPortArrayAsString(ComPort[] comPorts){
        return Arrays.stream(comPorts).map(ComPort::getName).collect(Collectors.joining(","));
    }

    @Override
    public void onStart() {
        log.addLog("Запуск автоматического определения портов модема.");
        // These three buttons stay disabled until onResult re-enables them, so the start button
        // cannot launch a second resolver while one is running.
        buttonStartSetup.setDisable(true);
        buttonManualSetup.setDisable(true);
        buttonSaveResult.setDisable(true);
    }

    @Override
    public void onSuccessLoadPhones(Phone[] phones) {
        String values = Arrays.stream(phones).map(Phone::getValue).collect(Collectors.joining(","));
        log.addLog("Успешно загружен список каналов модема: " + values);
    }

    @Override
    public void onFailLoadChannels(String reason) {
        log.addExceptionLog("Не удалось загрузить список каналов модема: " + reason);
    }

    @Override
    public void onSuccessGetComPorts(ComPort[] comPorts) {
        String values = getComPortArrayAsString(comPorts);
        log.addLog("Успешно получен список COM-портов: " + values);
    }

    @Override
    public void onFailGetComPorts(String reason) {
        log.addExceptionLog("Не удалось получить список COM-портов " + reason);
    }

    @Override
    public void onSuccessResolvePhone(String phone, ComPort resolvedPort) {
        log.addLog("Успешно определен COM-порт для номера " + phone + ": " + resolvedPort.getName());
    }

    @Override
    public void onFailResolvePhone(String phone, String reason) {
        log.addLog("Не удалось определить COM-порт для номера " + phone + ": " + reason);
    }

    @Override
    public void onStartResolvePhone(String phone) {
        log.addLog("Начало определение COM-порта для номера " + phone);
    }

    @Override
    public void onStartLoadingPhones() {
        log.addLog("Загрузка списка каналов");
    }

    @Override
    public void onStartGetComPorts() {
        log.addLog("Получение списка COM-портов");
    }

    /**
     * Re-enables the buttons disabled in onStart and keeps the result for the save and
     * manual-setup actions.
     */
    @Override
    public void onResult(String resultInfo, ResolveResult result) {
        buttonStartSetup.setDisable(false);
        buttonManualSetup.setDisable(false);
        buttonSaveResult.setDisable(false);
        log.addLog("Результат настройки: " + resultInfo);
        resolveResult = result;
    }

    @Override
    public void onStartDefineCallPort() {
        log.addLog("Начато определение порта для звонка");
    }

    @Override
    public void onDefineCallPort(ComPort callPort, String phone) {
        log.addLog("Успешно определен порт для звонка: " + callPort.getName() + "(" + phone + ")");
    }

    @Override
    public void onDefineActiveComPorts(ComPort[] comPorts) {
        log.addLog("Успешно определены активные порты: " + getComPortArrayAsString(comPorts));
    }

    @Override
    public void onCreateSettingsFile(String fileName) {
        log.addLog("Файл настроек модема успешно сохранен по адресу: " + fileName);
    }

    @Override
    public void onFailCreateSettingsFile(String reason) {
        log.addLog("Не удалось сохранить файл настроек модема: " + reason);
    }

    @Override
    public void onSelectActiveChannels(String[] phones) {
        String joinedValues = Arrays.stream(phones).collect(Collectors.joining(","));
        log.addLog("Выбраны каналы: " + joinedValues);
    }

    /**
     * Runs on the JavaFX application thread via runLater; clearing header and content text leaves
     * only the wrapping label as the dialog body, so long help text wraps instead of being cut.
     */
    public static void showInitialHelpDialog(String message){
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Справка по работе с приложением.");
            alert.setContentText(null);
            alert.setHeaderText(null);
            Label label = new Label(message);
            label.setWrapText(true);

            alert.getDialogPane().setContent(label);
            alert.showAndWait();
        });
    }

    /**
     * Shortcuts: Ctrl+` opens the port debug console, Ctrl+L and Ctrl+Shift+Q fill in server
     * fields, Ctrl+D asks the panel for a port, Ctrl+M and Ctrl+S fire the manual-setup and save
     * buttons, and Escape closes the window.
     */
    public void onKeyPressed(KeyEvent keyEvent) {
        KeyCode code = keyEvent.getCode();
        if (code.equals(KeyCode.BACK_QUOTE) && keyEvent.isControlDown()){
            try {
                FXMLComPortDebugController.show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (code.equals(KeyCode.L) && keyEvent.isControlDown()){
            serverSettingsPanelController.setServerAddress("localhost");
        }

        if (code.equals(KeyCode.D) && keyEvent.isControlDown()){
            serverSettingsPanelController.requestPort();
        }

        if (code.equals(KeyCode.ESCAPE)){
            // The window comes from the text area's scene, so this works whichever control has
            // focus.
            Stage stage = (Stage)textAreaResult.getScene().getWindow();
            // closing here skips the close request, so the resolver is interrupted as there
            onClose();
            stage.close();
        }

        if (code.equals(KeyCode.M) && keyEvent.isControlDown()){
            buttonManualSetup.fire();
        }

        // Ctrl+S only acts while the save button is enabled, i.e. not during a running setup.
        if (code.equals(KeyCode.S) && keyEvent.isControlDown() && !buttonSaveResult.isDisabled()){
            buttonSaveResult.fire();
        }

        // Fills the address, login and password fields with fixed values in one step.
        if (code.equals(KeyCode.Q) && keyEvent.isControlDown() && keyEvent.isShiftDown()){
            serverSettingsPanelController.setServerAddress("localhost");
            serverSettingsPanelController.setLogin("admin");
            serverSettingsPanelController.setPassword("admin");
        }

        if (code.equals(KeyCode.ENTER)){
        }
    }

    /**
     * Loads sample.fxml from the same package as this class; initialize runs inside load(), so the
     * controller is fully wired before the stage appears.
     */
    public static void show() throws IOException {
        URL resource = Controller.class.getResource("sample.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(resource);
        Parent root = fxmlLoader.load();
        Controller controller = fxmlLoader.getController();
        Scene scene = new Scene(root);
        Stage stage = new Stage();
        stage.setScene(scene);
        // The close request handler interrupts the resolver when the user closes the window from
        // its title bar.
        stage.setOnCloseRequest(event -> controller.onClose());
        stage.setTitle("Приложение настройки модемов");
        stage.show();
    }

    /**
     * Interrupts whichever resolver is current, either the initial unconfigured one or the latest
     * one started.
     */
    private void onClose(){
        comPortResolver.interrupt();
    }
}
