/*
 * Drives one serial port tab: setSerialPort opens the port, applies default parameters and
 * attaches a listener that writes port output into logProperty, which the log text area shows. It
 * then wires the buttons that send a typed AT command, dial, hang up and send an SMS in PDU form.
 * Every outgoing command passes through sendATCommand, which records it in the shared
 * CommandsHistory and ends it with a carriage return. rebindHistory offers that history as
 * autocompletion, and close releases the port. setSerialPort must run after FXML loading, because
 * it uses the injected fields, and before close.
 */
package sample.ui.com_port_debug.com_port_panel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import jssc.SerialPort;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

import sample.core.ComPort;
import sample.core.CommandsHistory;
import sample.core.SerialPortController;
import sample.core.listeners.SimplePortEventListener;
import sample.core.properties.LogProperty;
import sample.core.sms.SMSSender;

public class FXMLComPortPanelController implements Initializable {

    public Button buttonStartCall;
    public TextField textFieldCallNumber;
    public Button buttonEndCall;
    public TextField textFieldSMSText;
    public Button buttonSendSMS;
    @FXML
    private Button
            buttonClearLog;
    @FXML
    private TextField
            textFieldAtCommand;
    @FXML
    private Button
            buttonSend;
    @FXML
    private TextArea
            textAreaLog;
    @FXML
    private Label
            labelComPortName;

    /**
     * Stays null until setSerialPort creates it, so close needs setSerialPort to have run first.
     */
    private SerialPortController serialPortController;
    /**
     * Holds the accumulated port log; the port listener adds to it and the clear button empties
     * it.
     */
    private LogProperty logProperty = new LogProperty();
    /**
     * Holds the autocompletion binding that is current; each rebindHistory call replaces it.
     */
    private AutoCompletionBinding<String> historyBinding;

    public void setSerialPort(ComPort comPort) throws SerialPortException {
        // Because of the binding, the log area changes only through logProperty.
        textAreaLog.textProperty().bind(logProperty);
        serialPortController = new SerialPortController(comPort);
        // If opening fails, nothing else is set up and the exception reaches the caller, which
        // then creates no tab for the port.
        serialPortController.open();
        // a port that opened but could not be set up is closed again, since it gets no tab
        try {
            serialPortController.setDefaultParams();
            SerialPort serialPort = serialPortController.getSerialPort();
            SerialPortEventListener simplePortEventListener = new SimplePortEventListener(serialPort, logProperty);
            serialPortController.addListener(simplePortEventListener);
        } catch (SerialPortException e) {
            serialPortController.close();
            throw e;
        }
        labelComPortName.setText(comPort.getName());
        // The SMS field starts out holding the port name, so sending it unchanged sends that name
        // as the text.
        textFieldSMSText.setText(comPort.getName());
        buttonSend.setOnAction(event -> {
            // Each press starts a new thread that reads the command field; an empty field sends
            // nothing.
            Thread thread = new Thread(()-> {
                String text = textFieldAtCommand.getText();
                if (text.length() > 0) {
                    try {
                        sendATCommand(text);
                    } catch (SerialPortException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.setName("send at command to port: " + comPort.getName());
            thread.start();
        });
        buttonStartCall.setOnAction(event -> {
            try {
                // Builds a voice dial command: the number 123 gives "ATD123;" and then "ATD123;\r"
                // on the wire.
                sendATCommand("ATD" + textFieldCallNumber.getText() + ";");
            } catch (SerialPortException e) {
                e.printStackTrace();
            }
        });
        buttonEndCall.setOnAction(event -> {
            try {
                // Hangs up the current call.
                sendATCommand("ATH");
            } catch (SerialPortException e) {
                e.printStackTrace();
            }
        });
        buttonSendSMS.setOnAction(event -> {
            // Both fields are read on the FX thread before the worker thread starts.
            String smsText = textFieldSMSText.getText();
            String callNumberText = textFieldCallNumber.getText();
            Thread sendSMSThread = new Thread(()->{
                String color;
                try {
                    String pduMessage = SMSSender.getPDUMessage(smsText, callNumberText);
                    // hex string length in octets, minus the leading SMSC length octet
                    int pduLen = pduMessage.length() / 2 - 1;
                    sendATCommand("AT+CMGS=" + pduLen);
                    sendATCommand(pduMessage);
                    // Ctrl+Z terminates the message
                    serialPortController.sendByte((byte) 26);
                    // Reached only when all three writes succeed.
                    color = "grey";
                } catch (Exception e) {
                    e.printStackTrace();
                    color = "red";
                }
                // The style change is passed to the FX thread. Grey marks success and red any
                // exception.
                String style = "-fx-border-color:" + color + ";\n-fx-border-width:2;";
                Platform.runLater(() -> textFieldSMSText.setStyle(style));
            });
            sendSMSThread.setName("sendSMSThread");
            sendSMSThread.start();
        });
    }

    private void sendATCommand(String command) throws SerialPortException {
        // The history keeps the command as typed, before the carriage return is added, so "AT" is
        // stored as "AT" and sent as "AT\r".
        CommandsHistory.getInstance().add(command);
        // A command that already ends in a carriage return does not get a second one.
        if(!command.endsWith("\r")){
            command+="\r";
        }
        serialPortController.sendData(command);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        buttonClearLog.setOnAction(event -> logProperty.clear());
    }

    public void rebindHistory() {
        // the binding of the previous selection is disposed, so bindings do not pile up
        if (historyBinding != null) {
            historyBinding.dispose();
        }
        // Each call builds the suggestions from the current history, so commands sent since the
        // previous selection are offered.
        historyBinding = TextFields.bindAutoCompletion(textFieldAtCommand, CommandsHistory.getInstance().getCommands());
    }

    public void close() {
        try {
            // A failed close is only printed.
            serialPortController.close();
        } catch (SerialPortException e) {
            e.printStackTrace();
        }
    }
}
