/*
 * Wraps one jssc serial port used to talk to a modem with AT commands. Each send first opens the
 * port if needed, reapplies fixed line settings and then writes. init opens the port and sends a
 * fixed list of setup commands in order through sendData, so each command also gets a trailing
 * carriage return. Listeners are attached straight to the wrapped port.
 */
package sample.core;

import jssc.SerialPort;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

public class SerialPortController {
    private SerialPort serialPort;

    public SerialPortController(SerialPort serialPort) {
        this.serialPort = serialPort;
    }

    /**
     * Only the port name is taken from the ComPort; the port is not opened here.
     */
    public SerialPortController(ComPort comPort) {
        serialPort = new SerialPort(comPort.getName());
    }

    public void setDefaultParams() throws SerialPortException {
        // Sets 115200 baud, 8 data bits, 1 stop bit and no parity, with RTS/CTS hardware flow
        // control in both directions.
        serialPort.setParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
    }

    public SerialPort getSerialPort() {
        return serialPort;
    }

    public boolean open() throws SerialPortException {
        // A port that is already open returns true without being reopened.
        return serialPort.isOpened() || serialPort.openPort();
    }

    public boolean close() throws SerialPortException {
        // A port that is not open counts as closed successfully.
        return !serialPort.isOpened() || serialPort.closePort();
    }

    public void addListener(SerialPortEventListener eventListener) throws SerialPortException {
        serialPort.addEventListener(eventListener);
    }

    public boolean sendData(byte[] data) throws SerialPortException {
        if(open()) {
            // The settings are applied after every open check and before each write, so they hold
            // even when the port was opened by another call.
            setDefaultParams();
            return serialPort.writeBytes(data);
        } else {
            return false;
        }
    }

    public boolean sendData(String data) throws SerialPortException {
        // Each command must end with a carriage return: "AT" is sent as "AT\r", and text that
        // already ends in "\r" is left as is.
        if(!data.endsWith("\r")) {
            data = data +"\r";
        }
        if(open()) {
            setDefaultParams();
            return serialPort.writeString(data);
        } else {
            return false;
        }
    }

    public boolean sendByte(byte cbyte) throws SerialPortException {
        if(open()) {
            setDefaultParams();
            return serialPort.writeByte(cbyte);
        } else {
            return false;
        }
    }

    /**
     * Настройка модема на работу в нужной конфигурации.
     *
     * @throws SerialPortException
     */
    public void init() throws SerialPortException {
        // If open returns false, nothing is sent and the method returns quietly.
        if(open()) {
            for(String initCommand: getModemInitialSettings()) {
                // The result of each send is ignored, so a failed command does not stop the ones
                // after it.
                sendData(initCommand);
            }
        }
    }

    /**
     * Builds a new array on each call, so a caller that changes it does not affect later calls.
     */
    public static String[] getModemInitialSettings() {
        return new String[]{"AT",
                "AT&F",
                "ATE0",
                "ATI",
                "AT+CMEE=1",
                "AT+CPIN?",
                "AT+CREG=1",
                "AT+CREG?",
                "AT+CMGF=0;",
                "AT+CSCS=\"UCS2\"",
                "AT+CBST=71,0,1",
                "AT+CLIP=1",
                "AT+COLP=0",
                "AT+CRC=1"
        };
    }
}
