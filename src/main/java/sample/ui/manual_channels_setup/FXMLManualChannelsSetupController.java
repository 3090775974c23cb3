/*
 * Builds a window for manually matching modem COM ports to phone numbers and saving that match as
 * a JSON settings file. The request button reads server settings from the embedded panel and asks
 * the server for phone numbers. On a background thread it lists the COM ports and hands them to
 * ATCheckController, whose listener rebuilds the grid on the FX thread. Each grid row binds a
 * ManualResolve to its checkbox and phone field, and its call buttons drive a CallController kept
 * in callerMap by port name. Saving writes only the checked rows, and showManualChannelSetup is
 * the entry point that fills the panel and resolveResult after FXML loading.
 */
package sample.ui.manual_channels_setup;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import jssc.SerialPort;

import org.controlsfx.control.textfield.TextFields;

import sample.Controller;
import sample.core.ComPort;
import sample.core.ComPortResolver;
import sample.core.Phone;
import sample.core.ResolveResult;
import sample.core.SerialPortController;
import sample.core.ServerInfo;
import sample.core.intefaces.ICallEventListener;
import sample.core.intefaces.IComPortSource;
import sample.core.intefaces.IComPortsAnswerListener;
import sample.core.intefaces.IPhoneSource;
import sample.core.prototype.RealComPortList;
import sample.core.prototype.ServerChannelsRequest;
import sample.core.thread.ATCheckController;
import sample.core.thread.caller.CallController;
import sample.io.FileSaver;
import sample.ui.HelpValues;
import sample.ui.ToastNotification;
import sample.ui.server_settings_panel.FXMLServerSettingsPanelController;

public class FXMLManualChannelsSetupController implements Initializable {
    public TextField textFieldMobilePhone;
    public GridPane gridPaneChannels;
    public Button buttonRequestChannels;
    public Button buttonSaveResolveResult;
    public Label labelSaveState;
    @FXML
    private ProgressBar progressBasrWait;
    /**
     * Set by showManualChannelSetup after loading; when non-null, initGridView pre-fills each
     * row's phone field with the phone already resolved for that port.
     */
    private ResolveResult resolveResult = null;


    /**
     * True while textFieldMobilePhone holds any text, kept current by the text listener in
     * initialize.
     */
    private BooleanProperty phoneNumberInput = new SimpleBooleanProperty(false);

    /**
     * One entry per grid row, in COM port order; cleared on each channel request and read by the
     * save handler.
     */
    List<ManualResolve> manualResolveList = new ArrayList<>();

    /**
     * Keyed by COM port name; every value is interrupted on a new channel request and when the
     * window is closed.
     */
    Map<String, CallController> callerMap = new HashMap<>();

    /**
     * Controller of the nested server settings panel, injected by FXMLLoader for the included
     * view.
     */
    @FXML
    private FXMLServerSettingsPanelController serverSettingsPanelController;

    private IComPortSource comPortSource = new RealComPortList();
    /**
     * Replaced by a new ServerChannelsRequest on every press of the request button, built from the
     * panel's current values.
     */
    private IPhoneSource phoneSource;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        progressBasrWait.setVisible(false);

        // Running calls are interrupted before the grid is cleared, because their cancel buttons
        // disappear with the old rows.
        buttonRequestChannels.setOnAction(event -> {
            callerMap.values().forEach(t -> t.interruptCall());
            callerMap.clear();
            progressBasrWait.setVisible(true);
            gridPaneChannels.getChildren().clear();
            manualResolveList.clear();

            String serverAddress = serverSettingsPanelController.getServerAddress();
            String login = serverSettingsPanelController.getLogin();
            String password = serverSettingsPanelController.getPassword();
            int receiverPort = serverSettingsPanelController.getReceiverPort();

            // Constructor order here is address, port, login, password.
            ServerInfo serverInfo = new ServerInfo(serverAddress, receiverPort, login, password);
            phoneSource = new ServerChannelsRequest(serverInfo);


            // Port listing and the server request run off the FX thread; all UI changes from here
            // go through Platform.runLater.
            Thread thread = new Thread(() -> {
                // Empty defaults keep the arrays usable: if getPhones throws IOException, phones
                // stays empty and the grid is still built, just with no autocompletion values.
                ComPort[] comPorts = new ComPort[0];
                Phone[] phones = new Phone[0];
                try {
                    // The button stays disabled until initGridView or the catch block re-enables
                    // it, blocking overlapping requests.
                    Platform.runLater(() -> buttonRequestChannels.setDisable(true));

                    comPorts = comPortSource.getComPorts();

                    try {
                        phones = phoneSource.getPhones();
                    } catch (IOException ignore) {
                    }
                    // Effectively final copy so the listener lambda can capture the phones read
                    // above.
                    Phone[] fphones = phones;
                    // Called with the ports that passed the AT check; the grid is built from those
                    // ports, not from the full list.
                    IComPortsAnswerListener comPortsAnswerListener = definedComPorts -> Platform
                            .runLater(() -> {
                                initGridView(fphones, definedComPorts);
                                progressBasrWait.setVisible(false);
                            });
                    ATCheckController atCheckController = new ATCheckController(comPorts, comPortsAnswerListener);
                    atCheckController.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    Platform.runLater(() -> {
                        buttonRequestChannels.setDisable(false);
                        progressBasrWait.setVisible(false);
                    });
                }

            });
            thread.setName("load phones");
            thread.start();
        });

        textFieldMobilePhone.textProperty().addListener((observable, oldValue, newValue) -> {
            phoneNumberInput.setValue(!newValue.isEmpty());
        });

        buttonSaveResolveResult.setOnAction(event -> {
            ServerInfo serverInfo = serverSettingsPanelController.getServerInfo();
            // Spaces are stripped before the empty test, so a phone of "   " counts as empty while
            // " 1 2" does not.
            boolean useEmptyPhone = manualResolveList.stream().anyMatch(t -> t.isUse() && t.getPhone().replaceAll(" ", "").isEmpty());

            long usingChannelCount = manualResolveList.stream()
                    .filter(ManualResolve::isUse)
                    .count();

            // The zero-channel check runs first, so with nothing checked that message wins over
            // the empty-phone one.
            if (usingChannelCount == 0) {
                String errorText = "Не задан ни один канал модема!";
                ToastNotification.showFailDialog(errorText, ToastNotification.AlertDuration.LONG);
                labelSaveState.setText(errorText);
                return;
            }
            if (useEmptyPhone) {
                String errorText = "Не задан номер телефона для используемого канала!";
                ToastNotification.showFailDialog(errorText, ToastNotification.AlertDuration.LONG);
                labelSaveState.setText(errorText);
                return;
            }

            // Only checked rows go into the config; unchecked rows are dropped even if they have a
            // phone.
            ManualResolve[] manualResolves = manualResolveList.stream()
                    .filter(ManualResolve::isUse)
                    .toArray(ManualResolve[]::new);
            File currentFolder = ComPortResolver.getCurrentFolder();
            File driverFolder = ComPortResolver.findDriverFolder();
            File saveFolder;
            // A found driver folder is used without asking; otherwise the user picks a folder, and
            // a cancelled or invalid choice falls back to the current folder.
            if (driverFolder != null) {
                saveFolder = driverFolder;
            } else {
                DirectoryChooser chooser = new DirectoryChooser();
                chooser.setTitle("Выберите место сохранения файла настроек");
                if (currentFolder.exists()) {
                    chooser.setInitialDirectory(currentFolder);
                }
                // Passing null shows the chooser without an owner window.
                saveFolder = chooser.showDialog(null);
                if (saveFolder == null
                        || !saveFolder.exists()
                        || !saveFolder.isDirectory())
                    saveFolder = currentFolder;
            }
            String jsonConfig = ComPortResolver.getResultAsJsonConfig(manualResolves, serverInfo);
            String saveFolderAbsolutePath = saveFolder.getAbsolutePath();
            // Only this first save decides the status message; the copy written to the current
            // folder below has its result ignored.
            boolean saveResult = FileSaver.saveToFileWithConfirm(
                    saveFolderAbsolutePath,
                    ComPortResolver.getSettingsFileName(),
                    jsonConfig);
            FileSaver.saveToFileWithConfirm(
                    ComPortResolver.getCurrentFolder().getAbsolutePath(),
                    ComPortResolver.getSettingsFileName(),
                    jsonConfig);
            File settingsFile = new File(saveFolderAbsolutePath, ComPortResolver.getSettingsFileName());
            if (saveResult) {
                String text = "Сохранено: " + settingsFile.getAbsolutePath();
                labelSaveState.setText(text);
                ToastNotification.showSuccessDialog(text, ToastNotification.AlertDuration.LONG);
            } else {
                String text = "Ошибка сохранения";
                labelSaveState.setText(text);
                ToastNotification.showFailDialog(text, ToastNotification.AlertDuration.LONG);
            }

        });
        // Runs at the end of every initialize, so the help dialog opens each time the window is
        // loaded.
        Controller.showInitialHelpDialog(HelpValues.MANUAL_INIT_HELP_TEXT);
    }

    /**
     * Runs on the FX thread after the request handler has cleared the grid: row 0 gets six column
     * titles, then each COM port gets one row from index 1, with cells in the same column order.
     */
    private void initGridView(Phone[] phones, ComPort[] comPorts) {
        // Re-enables the request button disabled by the background thread.
        buttonRequestChannels.setDisable(false);
        Label labelComPortTitle = new Label("COM-порт");
        Label useControlTitle = new Label("Используется");
        Label labelControlTitle = new Label("Управление");
        Label labelProviderTitle = new Label("Оператор/CCID");
        Label labelCallResult = new Label("Результат");
        Label labelPhoneNumberResult = new Label("Номер телефона");
        // Phone values from the server become the autocompletion choices for every row's phone
        // field.
        String[] phonesValues = Arrays.stream(phones).map(Phone::getValue).toArray(String[]::new);

        gridPaneChannels.addRow(0,
                labelComPortTitle,
                useControlTitle,
                labelControlTitle,
                labelProviderTitle,
                labelCallResult,
                labelPhoneNumberResult
        );
        int rowIndex = 1;
        for (ComPort comPort : comPorts) {
            // Collects this row's checkbox state, phone text and CCID for saving.
            ManualResolve manualResolve = new ManualResolve(comPort);

            String comPortName = comPort.getName();
            Label label = new Label(comPortName);

            Button buttonCall = new Button("Позвонить");
            buttonCall.setPrefWidth(Double.MAX_VALUE);

            Label labelInfo = new Label();
            Label labelProvider = new Label();
            Label labelCCID = new Label();

            Button buttonStopCall = new Button("Отменить вызов");
            buttonStopCall.setPrefWidth(Double.MAX_VALUE);
            buttonStopCall.setDisable(true);

            // Only an empty string is rejected here; the number is passed on untrimmed.
            buttonCall.setOnAction(event -> {
                String mobilePhoneText = textFieldMobilePhone.getText();
                if (mobilePhoneText.isEmpty()) {
                    String text = "Задайте номер телефона для дозвона!";
                    labelInfo.setText(text);
                    ToastNotification.showFailDialog(text, ToastNotification.AlertDuration.LONG);
                    return;
                }
                labelInfo.setText("");


                // Each call attempt opens a new SerialPort object for this row's port name.
                SerialPort serialPort = new SerialPort(comPortName);
                SerialPortController serialPortController = new SerialPortController(serialPort);

                // Passed to CallController as the call length.
                long callTime = 60000;
                // Callbacks may arrive off the FX thread, so label and text changes are posted
                // with Platform.runLater.
                ICallEventListener callEventListener = new ICallEventListener() {
                    private void setLabelText(String text) {
                        Platform.runLater(() -> labelInfo.setText(text));
                    }

                    @Override
                    public void onNoCarrier() {
                        setLabelText("Нет сигнала");
                    }

                    @Override
                    public void onCMEError(int code) {
                        // Listed codes map to fixed messages, several PIN/PUK codes sharing one;
                        // any other code is shown with its number.
                        switch (code) {
                            case 0:
                                setLabelText("Ошибка");
                                break;
                            case 3:
                                setLabelText("Операция не разрешена");
                                break;
                            case 4:
                                setLabelText("Операция не поддерживается");
                                break;
                            case 5:
                            case 6:
                            case 7:
                            case 11:
                            case 12:
                            case 17:
                            case 18:
                            case 48:
                                setLabelText("требуется PIN/PUK");
                                break;
                            case 10:
                                setLabelText("SIM не вставлена");
                                break;
                            case 262:
                                setLabelText("SIM заблокирована");
                                break;
                            default:
                                setLabelText("CME ошибка с кодом:" + code);
                        }
                    }

                    @Override
                    public void onCommonError(String error) {
                        setLabelText("Ошибка");
                    }

                    @Override
                    public void onSuccessCall() {
                        // A successful call shows its text, then reuses onStopCall to restore the
                        // buttons.
                        setLabelText("Звонок");
                        onStopCall();
                    }

                    @Override
                    public void onStopCall() {
                        buttonCall.setDisable(false);
                        buttonStopCall.setDisable(true);
                        // Clears the countdown prefix added by onChangeTimeToEndCall.
                        Platform.runLater(() -> buttonStopCall.setText("Отменить вызов"));
                    }

                    @Override
                    public void onStartCall() {
                        buttonCall.setDisable(true);
                        buttonStopCall.setDisable(false);
                    }

                    @Override
                    public void onChangeTimeToEndCall(int secondsLeft) {
                        // For example, secondsLeft 42 shows "[42]Отменить вызов".
                        Platform.runLater(() -> buttonStopCall.setText("[" + secondsLeft + "]Отменить вызов"));
                    }

                    @Override
                    public void onGetProvider(String provider) {
                        Platform.runLater(() -> labelProvider.setText(provider));
                    }

                    // Accepts a CCID of at least 8 characters that is longer than the one already known.
                    private boolean checkNewCCID(String oldCCID, String newCCID) {
                        if (newCCID == null || newCCID.length() < 8)
                            return false;
                        if (oldCCID == null || oldCCID.length() < 8)
                            return true;
                        // For example, an old 19-character CCID is replaced by a 20-character one,
                        // while any 7-character value is rejected.
                        return newCCID.length() > oldCCID.length();
                    }

                    @Override
                    public void onGetCCID(String newCCID) {
                        // The stored CCID lives in ManualResolve, so it survives between calls on
                        // this row and is saved with the config.
                        String oldCCID = manualResolve.getCcidProperty();
                        if (checkNewCCID(oldCCID, newCCID)) {
                            manualResolve.setCcidProperty(newCCID);

                            Platform.runLater(() -> labelCCID.setText(newCCID));
                        }
                    }
                };

                CallController callController = new CallController(mobilePhoneText,
                        serialPortController,
                        callTime,
                        callEventListener);
                // Stored before the call starts so the cancel button can find it; any earlier
                // controller for this port is dropped from the map.
                callerMap.put(comPortName, callController);
                callController.startCall();

            });
            buttonStopCall.setOnAction(event -> {
                // Returns null when no call was ever started on this port, making the click a
                // no-op.
                CallController callController = callerMap.getOrDefault(comPortName, null);
                if (callController != null) {
                    try {
                        callController.interruptCall();
                        buttonCall.setDisable(false);
                    } catch (Exception ex) {
                        // Failures while interrupting are logged rather than shown, and the call
                        // button then stays as it was.
                        Logger.getLogger(FXMLManualChannelsSetupController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });

            CheckBox checkBox = new CheckBox("Используется");

            // Checked before binding, so each ManualResolve starts as used.
            checkBox.setSelected(true);
            manualResolve.bindUseProperty(checkBox.selectedProperty());
            TextField textField = new TextField();
            // Only ports present in the earlier resolve result get a prefilled phone; others start
            // empty.
            if (resolveResult != null) {
                if (resolveResult.hasComPortInResolved(comPort)) {
                    String phoneOfResolvedComPort = resolveResult.getPhoneOfResolvedComPort(comPort);
                    if (phoneOfResolvedComPort != null)
                        textField.setText(phoneOfResolvedComPort);
                }
            }
            // The binding keeps ManualResolve's phone equal to whatever the user types.
            manualResolve.bindPhoneNumberProperty(textField.textProperty());
            manualResolveList.add(manualResolve);
            TextFields.bindAutoCompletion(textField, phonesValues);
            VBox vboxCallControl = new VBox(
                    buttonCall,
                    buttonStopCall
            );
            // Unchecking hides every cell in the row except the port name and the checkbox; the
            // row stays in the grid.
            checkBox.selectedProperty().addListener((observable, oldValue, isVisible) -> {
                labelProvider.setVisible(isVisible);
                vboxCallControl.setVisible(isVisible);
                labelInfo.setVisible(isVisible);
                textField.setVisible(isVisible);
                labelCCID.setVisible(isVisible);
            });
            // Toggle once so the listener applies the initial visibility.
            checkBox.selectedProperty().set(false);
            checkBox.selectedProperty().set(true);
            VBox vboxInfo = new VBox(
                    labelProvider,
                    labelCCID
            );

            // The post-increment gives consecutive rows starting at 1, below the titles.
            gridPaneChannels.addRow(
                    rowIndex++,
                    label,
                    checkBox,
                    vboxCallControl,
                    vboxInfo,
                    labelInfo,
                    textField
            );
        }


    }

    /**
     * load() runs initialize before the fields below are set, which works because the grid is only
     * built after a request, when resolveResult is already in place.
     */
    public static void showManualChannelSetup(ServerInfo serverInfo, ResolveResult resolveResult) throws IOException {
        URL resource = FXMLManualChannelsSetupController.class.getResource("FXMLManualChannelsSetup.fxml");
        FXMLLoader loader = new FXMLLoader(resource);
        Parent parent = loader.load();
        FXMLManualChannelsSetupController controller = loader.getController();
        controller.serverSettingsPanelController.setServerAddress(serverInfo.getServerAddress());
        int serverPort = serverInfo.getServerPort();
        // A port of 0 is treated as unset and leaves the panel's port value untouched.
        if (serverPort != 0)
            controller.serverSettingsPanelController.setReceiverPort(String.valueOf(serverPort));
        controller.serverSettingsPanelController.setLogin(serverInfo.getLogin());
        controller.serverSettingsPanelController.setPassword(serverInfo.getPassword());
        controller.resolveResult = resolveResult;
        Scene scene = new Scene(parent);
        Stage stage = new Stage();
        stage.setScene(scene);
        stage.setTitle("Ручная настройка модема");
        // Closing the window interrupts every call still held in callerMap, so calls do not
        // outlive the window.
        stage.setOnCloseRequest(
                event -> {
                    controller.callerMap.values().stream().filter(Objects::nonNull)
                            .forEach(CallController::interruptCall);
                }
        );
        stage.show();
    }

    /**
     * Ctrl+S triggers saving and Ctrl+D asks the server panel to request the port; other keys are
     * ignored.
     */
    public void onKeyPressed(KeyEvent keyEvent) {
        KeyCode keyCode = keyEvent.getCode();
        if (keyCode.equals(KeyCode.S) && keyEvent.isControlDown()) {
            // fire() runs the same handler as a click, including its validation messages.
            buttonSaveResolveResult.fire();
        }
        if (keyCode.equals(KeyCode.D) && keyEvent.isControlDown()) {
            serverSettingsPanelController.requestPort();
        }
    }
}
