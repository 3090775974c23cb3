/*
 * Reports a found main or alternative port number, or an error text.
 */
package sample.core.intefaces;

public interface IReceiverPortDefineListener {
    void onPortDefined(int port);
    void onAltPortDefined(int port);

    void onError(String error);
}
