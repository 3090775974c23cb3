/*
 * Lists the serial ports that the jSSC library reports on this machine, wrapping each port name in
 * a ComPort in the same order.
 */
package sample.core.prototype;

import java.util.Arrays;

import jssc.SerialPortList;

import sample.core.ComPort;
import sample.core.intefaces.IComPortSource;

/**
 * Класс, возвращающий СОМ порты подключенные к ПК.
 */
public class RealComPortList implements IComPortSource {

    @Override
    public ComPort[] getComPorts() {
        String[] portNames = SerialPortList.getPortNames();
        return Arrays.stream(portNames).map(ComPort::new).toArray(ComPort[]::new);
    }
}
