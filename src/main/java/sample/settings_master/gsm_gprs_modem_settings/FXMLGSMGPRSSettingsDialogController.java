/*
 * Drives a JavaFX dialog where the user types a modem's address, port and phone number, keeps the
 * valid entries in an observable list shown by a ListView, and writes them with the server info as
 * a JSON config. Edits to the address or port start background checks that try a TCP connection
 * and colour a status label, and a result is shown only if its check is newer than the last one
 * shown. Field validation goes through createModemFromInputFields, which highlights the bad field
 * and throws. show loads the FXML, then injects the server info, which createConfig reads at save
 * time.
 */
package sample.settings_master.gsm_gprs_modem_settings;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.controlsfx.control.StatusBar;

import sample.converter.JsonConverter;
import sample.core.ComPortResolver;
import sample.core.ServerInfo;
import sample.io.FileSaver;

public class FXMLGSMGPRSSettingsDialogController implements Initializable {

    private static final String SERVER_KEY = "server";
    private static final String PORTS_KEY = "ports";
    private static final String ADDRESS_KEY = "address";
    private static final String PORT_KEY = "port";
    private static final String PHONE_KEY = "phone";
    private static final String TYPE_KEY = "type";

    /**
     * Backs the ListView and supplies, in display order, the modems written by createConfig.
     */
    ObservableList<GSMGPRSModem> modemsObservableList = FXCollections.observableArrayList();

    @FXML
    private ListView<GSMGPRSModem> listAddedModems;

    @FXML
    private Button buttonAddModem;
    @FXML
    private TextField textFieldModemIPAddress;
    @FXML
    private TextField textFieldModemPort;
    @FXML
    private TextField textFieldPhoneNmber;
    @FXML
    private Button buttonSaveConfig;
    @FXML
    private StatusBar statusBar;

    @FXML
    private Label labelModemState;

    /**
     * Number of the newest connection check whose result has been shown; background checks that
     * started earlier are dropped so a slow, stale result cannot overwrite a newer one.
     */
    private long lastUpdateCheck = 0;
    // checks are numbered in the order of the edits that start them
    private long checkCount = 0;

    /**
     * Replaced by setServerInfo, which show calls right after the FXML is loaded.
     */
    ServerInfo serverInfo = new ServerInfo("localhost", 7101);

    public void setServerInfo(ServerInfo serverInfo){
        this.serverInfo = serverInfo;
    }

    /**
     * Treats a modem as reachable when a TCP connection can be opened; try-with-resources closes
     * the socket at once. An unknown host, a refusal or a timeout all surface as IOException and
     * give false; the connect blocks, so its only caller runs it on a worker thread.
     */
    private boolean checkModemConnection(String serverAddress, int serverPort) {
        try (Socket socket = new Socket(serverAddress, serverPort)) {
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Long.MAX_VALUE makes lightNode leave the border on until the next check restyles the label.
     */
    private void showModemIsAvailable(boolean isAvailable){
        if(isAvailable){
            lightNode(labelModemState, "lime", Long.MAX_VALUE);
        } else {
            lightNode(labelModemState, "orange", Long.MAX_VALUE);    
        }
    }

    private void updateModemConnectionState(){
        // Incremented on the calling thread before the worker starts, so each worker carries its
        // own fixed number.
        long check = ++checkCount;
        Thread thread = new Thread(() -> {
            try {
                // Validation skips the phone number here, since only the address and port are
                // needed to connect; a bad field is highlighted and handled by the catch below.
                GSMGPRSModem modem = createModemFromInputFields(true);
                String modemIPAddress = modem.getModemIPAddress();
                Integer modemPort = modem.getModemPortAsNumber();
                boolean isAvailable = checkModemConnection(modemIPAddress, modemPort);
                // Only a check that started after the last shown one may update the label; for
                // example, check 1 is ignored once check 2 has reported. The comparison and the
                // update are done under one lock.
                synchronized (this) {
                    if(check > lastUpdateCheck){
                        lastUpdateCheck = check;
                        showModemIsAvailable(isAvailable);
                    }
                }
            } catch (IncorrectModemParamsException | NumberFormatException ex) {
                synchronized (this) {
                    if(check > lastUpdateCheck){
                        lastUpdateCheck = check;
                        showModemIsAvailable(false);
                    }
                }
            }
        });
        thread.setName("check modem connect");
        thread.start();
    }

    @Override
    public void initialize(URL url, ResourceBundle rb
    ) {
        // Adding uses full validation, phone included; on failure the exception is logged and the
        // fields keep their text so the user can correct them.
        buttonAddModem.setOnAction((ActionEvent event) -> {
            try {
                GSMGPRSModem modem = createModemFromInputFields(false);
                addModem(modem);
                clearFields();
            } catch (IncorrectModemParamsException ex) {
                Logger.getLogger(FXMLGSMGPRSSettingsDialogController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        // Each filled cell shows the modem's text and gets a context menu bound to that modem;
        // empty or reused cells have both cleared so no stale entry or menu remains.
        listAddedModems.setCellFactory((ListView<GSMGPRSModem> listView) -> {
            return new ListCell<GSMGPRSModem>() {
                @Override
                protected void updateItem(GSMGPRSModem item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item != null && !empty) {
                        setText(item.asString());
                        setContextMenu(createContextMenu(item));
                    } else {
                        setContextMenu(null);
                        setText(null);
                    }
                }
            };
        });

        listAddedModems.setItems(modemsObservableList);

        buttonSaveConfig.setOnAction((ActionEvent event) -> {
            saveSettings();
        });

        // Only address and port edits trigger a connection check; the phone field does not affect
        // reachability.
        textFieldModemIPAddress.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            updateModemConnectionState();
        });

        textFieldModemPort.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            updateModemConnectionState();
        });
    }

    /**
     * Picks the target folder in this order: the driver folder if ComPortResolver finds one,
     * otherwise one picked in a DirectoryChooser, falling back to the current folder when the
     * dialog is cancelled or returns something that is not an existing directory.
     */
    private void saveSettings() {
        File currentFolder = ComPortResolver.getCurrentFolder();
        File driverFolder = ComPortResolver.findDriverFolder();
        File[] saveFolder = new File[1];
        if (driverFolder != null) {
            saveFolder[0] = driverFolder;
        } else {
            // already on the FX thread: the folder must be chosen before saving
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Выберите место сохранения файла настроек");
            if (currentFolder.exists()) {
                chooser.setInitialDirectory(currentFolder);
            }
            saveFolder[0] = chooser.showDialog(null);
            if (saveFolder[0] == null
                    || !saveFolder[0].exists()
                    || !saveFolder[0].isDirectory()) {
                saveFolder[0] = currentFolder;
            }
        }
        String config = createConfig();
        // FileSaver creates any missing folders and writes UTF-8; its boolean result drives both
        // the status text and the highlight colour.
        boolean saveResult = FileSaver.saveToFileWithConfirm(saveFolder[0].getAbsolutePath(), ComPortResolver.getSettingsFileName(), config);
        if (saveResult) {
            statusBar.setText("Сохранено в: " + saveFolder[0].getAbsolutePath());
        } else {
            statusBar.setText("Ошибка сохранения");
        }
        lightSaveResultStatusBar(saveResult);
    }

    private String createConfig() {
        GSMGPRSModem[] modems = modemsObservableList.toArray(new GSMGPRSModem[0]);
        return JsonConverter.createConfig(serverInfo, modems);
    }

    private void clearFields() {
        textFieldModemIPAddress.clear();
        textFieldModemPort.clear();
        textFieldPhoneNmber.clear();
    }

    /**
     * Removes the first entry equal to the given modem, comparing all three fields.
     */
    private void removeModem(GSMGPRSModem removingModem) {
        modemsObservableList.remove(removingModem);
    }

    private void addModem(GSMGPRSModem newModem) {
        modemsObservableList.remove(newModem);
        modemsObservableList.add(newModem);
    }

    /**
     * Only copies the modem into the input fields; the list is unchanged, so re-adding with
     * changed values creates a new entry and the original stays until deleted.
     */
    private void editModem(GSMGPRSModem editModem) {
        if (editModem != null) {
            textFieldModemIPAddress.setText(editModem.getModemIPAddress());
            textFieldModemPort.setText(editModem.getModemPort());
            textFieldPhoneNmber.setText(editModem.getPhoneNumber());
        }
    }

    /**
     * Sets a coloured border through Platform.runLater; for a finite time the worker sleeps that
     * many milliseconds and then clears the node's whole inline style, so 2000 shows the border
     * for about two seconds. Long.MAX_VALUE keeps the border with no clearing. An interrupted
     * sleep is logged and the style is still cleared.
     */
    public static void lightNode(Node node, String color, long time) {
        Thread thread = new Thread(() -> {
            Platform.runLater(() -> {
                node.setStyle("-fx-border-color:" + color + ";-fx-border-width:2");
            });
            boolean infLight = time == Long.MAX_VALUE;
            try {
                if (!infLight) {
                    Thread.sleep(time);
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(FXMLGSMGPRSSettingsDialogController.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (!infLight) {
                Platform.runLater(() -> {
                    node.setStyle(null);
                });
            }
        });
        thread.start();
    }

    private void lightSaveResultStatusBar(boolean result) {
        if (result) {
            lightNode(statusBar, "green", 2000);
        } else {
            lightNode(statusBar, "red", 2000);
        }
    }

    private void lightErrorTextField(TextField textField) {
        lightNode(textField, "red", 2000);
    }

    /**
     * Checks only that the address is not blank; host names and malformed addresses pass here and
     * fail later at connect time.
     */
    private boolean checkIpAddress(String address) {
        if (address == null
                || address.isEmpty()
                || address.trim().isEmpty()) {
            return false;
        }
        return true;
    }

    private boolean checkPhone(String phone) {
        if (phone == null
                || phone.isEmpty()
                || phone.trim().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Checks run in the order address, phone (skipped when checkonlyIPPort is true), port; the
     * first failure highlights its field and throws IncorrectModemParamsException. Once the port
     * parses to a value from 0 to 65535, the text is kept as typed.
     */
    private GSMGPRSModem createModemFromInputFields(boolean checkonlyIPPort) throws IncorrectModemParamsException {
        String ipAddress = textFieldModemIPAddress.getText();
        String portText = textFieldModemPort.getText();
        String phoneNumber = textFieldPhoneNmber.getText();
        if (!checkIpAddress(ipAddress)) {
            lightErrorTextField(textFieldModemIPAddress);
            throw new IncorrectModemParamsException("server address", "incorrect address");
        }
        if (!checkonlyIPPort && !checkPhone(phoneNumber)) {
            lightErrorTextField(textFieldPhoneNmber);
            throw new IncorrectModemParamsException("phone number", "incorrect phone number");
        }
        try {
            // The range exception is not a NumberFormatException, so it passes the catch below
            // unchanged; for example 70000 parses and fails the range test, while non-digits fail
            // to parse.
            int port = Integer.parseInt(portText);
            if (port < 0 || port > 65535) {
                lightErrorTextField(textFieldModemPort);
                throw new IncorrectModemParamsException("port", "invalid value: port must be < 65535");
            }
        } catch (NumberFormatException e) {
            lightErrorTextField(textFieldModemPort);
            throw new IncorrectModemParamsException("port", "invalid value");
        }
        return new GSMGPRSModem(phoneNumber, ipAddress, portText);
    }

    /**
     * Each cell builds its own menu whose actions close over that cell's modem.
     */
    private ContextMenu createContextMenu(GSMGPRSModem modem) {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem menuItemEdit = new MenuItem("Изменить");
        MenuItem menuItemDelete = new MenuItem("Удалить");
        menuItemEdit.setOnAction((ActionEvent event) -> {
            editModem(modem);
        });
        menuItemDelete.setOnAction((ActionEvent event) -> {
            removeModem(modem);
        });
        contextMenu.getItems().addAll(menuItemEdit, menuItemDelete);
        return contextMenu;
    }

    /**
     * Loads the FXML that sits beside this class; initialize runs inside load, before
     * setServerInfo, and the server info is read only when saving. stage.show returns without
     * waiting for the window to close.
     */
    public static void show(ServerInfo serverInfo) throws IOException {
        URL resource = FXMLGSMGPRSSettingsDialogController.class.getResource("FXMLGSMGPRSSettingsDialog.fxml");
        FXMLLoader loader = new FXMLLoader(resource);
        Parent parent = loader.load();
        FXMLGSMGPRSSettingsDialogController controller = loader.getController();
        controller.setServerInfo(serverInfo);
        Scene scene = new Scene(parent);
        Stage stage = new Stage();
        stage.setScene(scene);
        stage.setTitle("Настройка GSM GRPS модемов");
        stage.show();
    }


}
