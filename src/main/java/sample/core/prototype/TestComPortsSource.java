/*
 * Supplies a fixed set of five ComPort objects built from port numbers, so code that needs a port
 * source can run without real serial hardware.
 */
package sample.core.prototype;

import sample.core.ComPort;
import sample.core.intefaces.IComPortSource;

/**
 * Класс, генерирующий тестовые данные СОМ портов
 */
public class TestComPortsSource implements IComPortSource {

    @Override
    public ComPort[] getComPorts() {
        return new ComPort[]{
                new ComPort(1),
                new ComPort(5),
                new ComPort(6),
                new ComPort(7),
                new ComPort(8),
        };
    }
}
