/*
 * Counts the serial events that carry data on one port: each such event has its characters read
 * off the port, and then the shared CountProperty is increased by one under a lock.
 */
package sample.core.listeners;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

import sample.core.properties.CountProperty;

public class PortEventCountListener implements SerialPortEventListener {

    /**
     * The lock belongs to this listener instance. It only orders the increments made through this
     * listener, not those made by other code that shares the same CountProperty.
     */
    private final Object lock = new Object();
    private SerialPort serialPort;
    private CountProperty countProperty;


    public PortEventCountListener(SerialPort serialPort, CountProperty countProperty) {
        this.serialPort = serialPort;
        this.countProperty = countProperty;
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        if (event.getEventValue()>0){
            try {
                // the received data is only drained, not used
                serialPort.readString(event.getEventValue());
                synchronized (lock) {
                    countProperty.increase();
                }
            } catch (SerialPortException e) {
                // If the read fails, the count is not increased.
                e.printStackTrace();
            }
        }
    }

    public SerialPort getSerialPort() {
        return serialPort;
    }
}
