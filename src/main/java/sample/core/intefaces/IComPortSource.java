/*
 * Supplies the available COM ports; any failure is thrown to the caller.
 */
package sample.core.intefaces;

import sample.core.ComPort;

public interface IComPortSource {
    ComPort[] getComPorts() throws Exception;
}
