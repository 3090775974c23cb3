/*
 * JavaFX controller for a panel where the user enters a server address, receiver port, login and
 * password, and can ask the server for the receiver port. initialize wires validation, the enable
 * rule for the request button, help tooltips and autocompletion, and it must run after the FXML
 * fields are injected. requestPort queries the server on a worker thread and reports back through
 * the listener callbacks, which move UI work onto the FX thread. getServerInfo packs the current
 * field values plus any alternative port into a ServerInfo, and setServerInfo fills the fields
 * from one. The altPort field is shared state: each request clears it, and a successful lookup may
 * set it.
 */
package sample.ui.server_settings_panel;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

import org.controlsfx.control.textfield.TextFields;

import sample.core.ServerInfo;
import sample.core.intefaces.IReceiverPortDefineListener;
import sample.core.requests.AnswerParser;
import sample.core.requests.MethodType;
import sample.core.requests.RequestAnswer;
import sample.core.requests.exceptions.AuthException;
import sample.core.requests.exceptions.IncorrectTypeException;
import sample.core.requests.exceptions.NoFieldException;
import sample.core.requests.http.HttpController;
import sample.core.requests.http.HttpScheme;
import sample.core.requests.http.RequestURL;
import sample.core.requests.receiver_request.Receiver;
import sample.core.requests.receiver_request.ReceiversRequest;
import sample.ui.HelpValues;

public class FXMLServerSettingsPanelController implements Initializable, IReceiverPortDefineListener {

    /**
     * Autocompletion suggestions for the address field, bound in initialize.
     */
    private static final String[] IP_ADDRESSES = {"localhost", "127.0.0.1", "server.example"};
    private static final String[] LOGINS = {"admin"};

    /**
     * Key looked up in the receiver map parsed from the server's answer.
     */
    public static final String GSM_MODEM_NAME = "GsmModem";


    public Label labelHelpAddress;
    public Label labelHelpPort;
    public Label labelHelpLogin;
    public Label labelHelpPassword;

    public TextField textFieldServerAddress;

    public TextField textFieldReceiverPort;

    public Button buttonRequestPort;

    public TextField textFieldLogin;
    public PasswordField textFieldPassword;

    // -1 until an alternative port has been defined
    private int altPort = -1;

    /**
     * Drives the request button's disabled state through a binding. It starts false, so the button
     * stays disabled until login, password and address are all non-empty.
     */
    private BooleanProperty requestPortButtonEnable = new SimpleBooleanProperty(false);


    /**
     * Installs a hover tooltip and a click handler that shows the same text in an information
     * dialog. The click handler replaces any onMouseClicked handler the node already had.
     */
    private static void initHelpTooltip(String text, Node node) {
        final Tooltip tooltip = new Tooltip(text);
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(200);
        Tooltip.install(node, tooltip);

        node.setOnMouseClicked(event -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setHeaderText(null);
            alert.setTitle("Справка");
            alert.setContentText(text);
            alert.showAndWait();
        });
    }

    private void initTooltips() {
        initHelpTooltip(HelpValues.PORT_INFO, labelHelpPort);
        initHelpTooltip(HelpValues.ADDRESS_INFO, labelHelpAddress);
        initHelpTooltip(HelpValues.LOGIN_INFO, labelHelpLogin);
        initHelpTooltip(HelpValues.PASSWORD_INFO, labelHelpPassword);
    }

    /**
     * Accepts only whole numbers from 1 to 65535. Empty, non-numeric or null text makes parseInt
     * throw, so the method returns false; "0" and "70000" are also rejected.
     */
    public boolean checkPort(String text) {
        try {
            int port = Integer.parseInt(text);

            return port > 0 && port <= 65535;
        } catch (Exception e) {
            return false;
        }
    }

    public String getServerAddress() {
        return textFieldServerAddress.getText();
    }

    public String getReceiverPortText() {
        return textFieldReceiverPort.getText();
    }


    /**
     * The port is not part of this check. Text made only of spaces still counts as filled.
     */
    private boolean checkInputFields() {
        return this.textFieldLogin.getText().length() > 0 &&
                this.textFieldPassword.getText().length() > 0 &&
                this.textFieldServerAddress.getText().length() > 0;
    }

    /**
     * Port text that fails checkPort, such as "abc" or "0", gives port 0 instead of the 7101
     * fallback in getReceiverPort.
     */
    public ServerInfo getServerInfo() {
        String serverAddress = getServerAddress();
        int receiverPort;
        if (checkPort(getReceiverPortText()))
            receiverPort = getReceiverPort();
        else receiverPort = 0;
        String login = getLogin();
        String password = getPassword();

        ServerInfo serverInfo = new ServerInfo(serverAddress, receiverPort, login, password);

        // The -1 sentinel is skipped, so a ServerInfo built before any successful lookup carries
        // no alternative port.
        if (altPort > 0)
            serverInfo.setAltServerPort(altPort);

        return serverInfo;
    }

    public String getLogin() {
        return textFieldLogin.getText();
    }

    public String getPassword() {
        return textFieldPassword.getText();
    }

    private static final Integer DEFAULT_PORT = 7101;

    /**
     * Returns 7101 only when the text cannot be parsed. Parsable text outside the valid range,
     * such as "-5", comes back as is, which is why getServerInfo calls checkPort first.
     */
    public int getReceiverPort() {
        try {
            String portText = textFieldReceiverPort.getText();

            return Integer.parseInt(portText);
        } catch (Exception ex) {
            return DEFAULT_PORT;
        }
    }

    public void setServerAddress(String serverAddress) {
        this.textFieldServerAddress.setText(serverAddress);
    }

    /**
     * A null argument leaves the fields unchanged. The alternative port is not restored here.
     * Setting the port text fires the validation listener, so a stored 0 shows the red border.
     */
    public void setServerInfo(ServerInfo serverInfo) {
        if (serverInfo != null) {
            this.setServerAddress(serverInfo.getServerAddress());
            this.setLogin(serverInfo.getLogin());
            this.setPassword(serverInfo.getPassword());
            this.setReceiverPort(String.valueOf(serverInfo.getServerPort()));
        }
    }

    public void setReceiverPort(String receiverPortText) {
        this.textFieldReceiverPort.setText(receiverPortText);
    }

    public void setLogin(String login) {
        this.textFieldLogin.setText(login);
    }

    public void setPassword(String password) {
        this.textFieldPassword.setText(password);
    }

    /**
     * The request runs on its own thread so the dialog stays responsive, and it reports every
     * outcome only through onPortDefined, onAltPortDefined or onError.
     */
    public void requestPort() {
        // an alternative port found for an earlier server does not carry over to this request
        altPort = -1;
        Thread thread = new Thread(() -> {
            // Always queries port 9900 with a trailing slash, whatever is in the port field; for
            // example "localhost" becomes "localhost:9900/".
            String serverAddress = this.getServerAddress() + ":" + 9900 + "/";
            ReceiversRequest receiversRequest = new ReceiversRequest();
            RequestURL requestURL = new RequestURL(HttpScheme.HTTP_SCHEME, serverAddress, receiversRequest.getFullUrl());

            RequestAnswer answer = null;
            try {
                answer = new HttpController(requestURL).request(MethodType.GET, this.getLogin(), this.getPassword());
                Map<String, Receiver> receiverMap = AnswerParser.parseReceiversAnswer(answer.getData());

                if (receiverMap.containsKey(GSM_MODEM_NAME)) {
                    Receiver receiver = receiverMap.get(GSM_MODEM_NAME);
                    if (receiver != null) {
                        if (!receiver.isActive()) {
                            this.onError("Приемник событий выключен");
                            return;
                        }

                        int firstPort = receiver.getFirstPort();

                        if (firstPort > 0) {
                            // The first port is reported before the alternative one. An
                            // alternative port is only read when the first port is positive.
                            onPortDefined(firstPort);

                            // This local shadows the field; the field is set only through
                            // onAltPortDefined.
                            int altPort = receiver.getAltPort();

                            if (altPort > 0) {
                                this.onAltPortDefined(altPort);
                            }
                        } else
                            this.onError("Не заданы порты приемника событий");

                        // Ends the task so the generic "no information" error below is not also
                        // shown.
                        return;
                    }
                }
                // Reached when the key is missing or maps to null.
                this.onError("Информация по приемнику событий отсутствует. ");
            } catch (IOException e) {
                this.onError("Не удалось получить информацию по приемнику событий. ");
            } catch (NoFieldException | IncorrectTypeException e) {
                this.onError("Ошибка разбора данных о приемнике. ");
            } catch (AuthException e) {
                this.onError("Ошибка авторизации: проверьте правильность логина / пароля ");
            }
        });
        thread.setName("define receiver port");
        thread.start();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.initTooltips();

        // Bound, so calling setDisable on the button directly would throw; change
        // requestPortButtonEnable instead.
        buttonRequestPort.disableProperty().bind(requestPortButtonEnable.not());

        // Only marks invalid port text with a red border; it does not block input or requests.
        textFieldReceiverPort.textProperty().addListener((observable, oldValue, newValue) -> {
            if (checkPort(newValue))
                textFieldReceiverPort.setStyle(null);
            else
                textFieldReceiverPort.setStyle("-fx-border-color: red");
        });

        // Each of the three fields recomputes the enable flag from all three, so clearing any one
        // disables the button.
        textFieldServerAddress.textProperty().addListener((observable, oldValue, newValue) -> requestPortButtonEnable.setValue(checkInputFields()));
        textFieldLogin.textProperty().addListener((observable, oldValue, newValue) -> requestPortButtonEnable.setValue(checkInputFields()));
        textFieldPassword.textProperty().addListener((observable, oldValue, newValue) -> requestPortButtonEnable.setValue(checkInputFields()));

        buttonRequestPort.setOnAction(event -> {
            this.requestPort();
        });

        TextFields.bindAutoCompletion(textFieldServerAddress, IP_ADDRESSES);
        TextFields.bindAutoCompletion(textFieldLogin, LOGINS);
    }

    @Override
    public void onPortDefined(int port) {
        // Called from the worker thread, so the field update and dialog are queued on the FX
        // thread. Setting the text also triggers the port validation listener. show() does not
        // wait for the user.
        Platform.runLater(() -> {
            this.textFieldReceiverPort.setText(String.valueOf(port));

            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Успешное определение порта");
            alert.setContentText(null);
            alert.setHeaderText("Порт:\t" + port);
            alert.show();
        });
    }

    @Override
    public void onError(String info) {
        // Also called from the worker thread, hence runLater. Each call opens its own non-blocking
        // error dialog.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Ошибка получения порта");
            alert.setContentText(null);
            alert.setHeaderText("Ошибка:\n" + info);
            alert.show();
        });
    }

    @Override
    public void onAltPortDefined(int port) {
        // Only stores the value, which getServerInfo reads later, so no FX-thread handoff is used.
        this.altPort = port;
    }
}
