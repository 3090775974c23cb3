/*
 * Reads whatever data arrives on one serial port and appends it, as received, to a LogProperty;
 * read failures are recorded in the same LogProperty as exception entries.
 */
package sample.core.listeners;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

import sample.core.properties.LogProperty;

public class SimplePortEventListener implements SerialPortEventListener {

    /**
     * The lock belongs to this instance and covers only the addLog calls made through it;
     * addExceptionLog is called outside it.
     */
    private final Object lock = new Object();
    private SerialPort serialPort;
    private LogProperty logProperty;


    public SimplePortEventListener(SerialPort serialPort, LogProperty logProperty) {
        this.serialPort = serialPort;
        this.logProperty = logProperty;
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        if (event.getEventValue()>0){
            try {
                // Each chunk read is logged as one entry, so one line may be split over several
                // entries, or several lines may share one entry.
                String data = serialPort.readString(event.getEventValue());
                synchronized (lock) {
                    logProperty.addLog(data);
                }
            } catch (SerialPortException ex) {
                logProperty.addExceptionLog(ex);
            }
        }
    }
}
