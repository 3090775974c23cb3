/*
 * Receives the COM ports that answered, all in one array.
 */
package sample.core.intefaces;

import sample.core.ComPort;

public interface IComPortsAnswerListener {
    void answeredComPorts(ComPort[] comPorts);
}
