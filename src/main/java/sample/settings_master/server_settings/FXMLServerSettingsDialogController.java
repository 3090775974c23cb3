/*
 * Runs the server settings dialog. On opening, a background thread scans the local subnet, and the
 * hosts that answer become autocomplete suggestions for the address field. Each time the address
 * field loses focus, another thread sends a JSON version request to port 7101; any reply ending in
 * newline and NUL fills the port field. Work done off the FX thread reaches the controls through
 * Platform.runLater. Next passes the address and port to the GSM/GPRS settings dialog, and Cancel
 * closes the window.
 */
package sample.settings_master.server_settings;

import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.controlsfx.control.textfield.TextFields;

import sample.core.ServerInfo;
import sample.settings_master.gsm_gprs_modem_settings.FXMLGSMGPRSSettingsDialogController;
import sample.ui.com_port_debug.FXMLComPortDebugController;

public class FXMLServerSettingsDialogController implements Initializable {

    @FXML
    private TextField textFieldServerAddress;
    @FXML
    private TextField textFieldDriverPort;
    @FXML
    private Button buttonNext;

    @FXML
    private Button buttonCancel;

    @FXML
    private Label labelAutoFindHint;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The @FXML fields are injected before initialize runs, so handlers can be attached here;
        // discovery starts last and returns at once because it runs on its own thread.
        initServerAddressField();
        initDriverPortField();
        initButtons();

        //Automatic find modem station to network
        findServer();
    }

    private void initButtons() {
        buttonNext.setOnAction(event->{
            openGSMGPRSSettings();
        });
        
        buttonCancel.setOnAction(event->{
            Stage stage = (Stage) buttonCancel.getScene().getWindow();
            stage.close();
        });
    }

    private void findServer() {
        // Called once from the discovery thread, possibly with an empty array when the scan
        // failed; the autocomplete binding touches a control, so it is queued onto the FX thread.
        IOnNewServerDiscover discover = (InetAddress[] serverList)->{
            Platform.runLater(() -> {
                String[] addList = Stream.of(serverList)
                        .map(addr -> addr.getHostAddress())
                        .toArray(String[]::new);
                TextFields.bindAutoCompletion(textFieldServerAddress, addList);
            });
            
            // Runs on the discovery thread after the binding is queued, so the field gets the
            // yellow, 500 ms marking even when no host answered.
            FXMLGSMGPRSSettingsDialogController.lightNode(textFieldServerAddress, "yellow", 500l);
        };
        
        // The scan pings up to 255 hosts with a 1 s timeout each, so it must stay off the FX
        // thread to keep the dialog responsive.
        Thread thread =new Thread(() -> {
            LocalServerDiscover.DicoverServer(discover);
        });
        thread.setName("discover server thread");
        thread.start();
    }

    /**
     * Blocks the calling thread for showTimeMs between setting and clearing the text, so it must
     * not be called on the FX thread; onDefinePort calls it from the probe thread with 2000 ms.
     */
    private void showTempText(Label label, String text, long showTimeMs) {
        Platform.runLater(() -> label.setText(text));
        try {
            Thread.sleep(showTimeMs);
        } catch (InterruptedException ex) {
            // After an interrupt the text is cleared at once instead of after the full delay.
            Logger.getLogger(FXMLServerSettingsDialogController.class.getName()).log(Level.SEVERE, null, ex);
        }
        Platform.runLater(() -> label.setText(""));
    }

    /**
     * Reads one byte at a time, widening each to a char, until the accumulated text contains the
     * terminator; for bytes {}\n\0 it returns {}\0, since only newlines are removed. End of stream
     * or a read timeout throws IOException.
     */
    public String readString(String until, DataInputStream dataInputStream) throws IOException {
        String received = "";
        do {
            int data = dataInputStream.readUnsignedByte();
            received += (char) data;
        } while (!received.contains(until));
        return received.replace("\n", "");
    }
    
    /**
     * Reports only through the listener: onDefinePort after any reply ending in newline and NUL,
     * and onFailPort on a connect failure, timeout or end of stream; the reply's content is never
     * checked.
     */
    private void tryPort(String server, int port, IPortDefineListener listener) {
        try (Socket socket = new Socket(server, port)) {

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("request", "version");
            OutputStream outputStream = socket.getOutputStream();
            String jsonString = jsonObject.toString() + "\n\0";
            outputStream.write(jsonString.getBytes());
            outputStream.flush();

            InputStream inputStream = socket.getInputStream();
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            // Set after the write and before the first read; each blocking read waits at most 500
            // ms, so a longer gap in the reply counts as failure.
            socket.setSoTimeout(500);
            
            // The returned text is discarded; only the arrival of the terminator matters.
            readString("\n\0", dataInputStream);
            listener.onDefinePort(port);
            
        } catch (IOException ex) {
            listener.onFailPort(port);
        }
        
    }

    /**
     * Only the default port is probed, and a failed probe leaves the port field as it was, since
     * onFailPort does nothing.
     */
    private void defineModemDriverPort(String server) {
        int defaultPort = 7101;

        IPortDefineListener portDefineListener = new IPortDefineListener() {
            @Override
            public void onDefinePort(int port) {
                Platform.runLater(() -> textFieldDriverPort.setText(Integer.toString(port)));
                // Runs on the probe thread, which this call then holds for two seconds before
                // clearing the hint.
                showTempText(labelAutoFindHint, "Порт определен автоматически", 2000l);
            }

            @Override
            public void onFailPort(int port) {
            }
        };

        // Each loss of focus starts a new probe thread, even when the address has not changed.
        Thread thread = new Thread(() -> {
            tryPort(server, defaultPort, portDefineListener);
        });
        thread.setName("thread try connect to server");
        thread.start();
    }

    private void initServerAddressField() {
        textFieldServerAddress.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // False means focus was lost; the probe uses whatever text the field holds at that
            // moment.
            if (newValue == false) {
                defineModemDriverPort(textFieldServerAddress.getText());
            }
        });
    }

    private void initDriverPortField() {
    }

    private void openGSMGPRSSettings() {
        String serverAddress = textFieldServerAddress.getText();
        String serverPortText = textFieldDriverPort.getText();
        // Stays 0 when the field is empty or not an integer, so "71a1" gives a ServerInfo with
        // port 0.
        int port = 0;
        
        try{
            port = Integer.parseInt(serverPortText);
        }catch(NumberFormatException ex){
            //ignore
        }
        ServerInfo serverInfo = new ServerInfo(serverAddress, port);
        
        try {
            FXMLGSMGPRSSettingsDialogController.show(serverInfo);
        } catch (IOException ex) {
            // On failure the error is logged and this dialog stays open.
            Logger.getLogger(FXMLServerSettingsDialogController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Each call loads the FXML that sits beside this class and opens a separate window with the
     * title shown.
     */
    public static void show() throws IOException {
        URL resource = FXMLServerSettingsDialogController.class.getResource("FXMLServerSettingsDialog.fxml");
        FXMLLoader loader = new FXMLLoader(resource);
        Parent parent = loader.load();
        Scene scene = new Scene(parent);

        Stage stage = new Stage();
        stage.setScene(scene);
        stage.setTitle("Настройки сервера");
        stage.show();
    }
    
    public void onKeyPressed(KeyEvent keyEvent) {
        KeyCode keyCode = keyEvent.getCode();
        // Only Ctrl together with the backquote key opens the COM port debug window; other keys
        // are ignored.
        if(keyCode.equals(KeyCode.BACK_QUOTE) && keyEvent.isControlDown()) {
            try {
                FXMLComPortDebugController.show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
