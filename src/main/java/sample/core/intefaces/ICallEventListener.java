/*
 * Callbacks for modem call events. ConsolePortEventListener fires the error, NO CARRIER, provider
 * and CCID callbacks as it parses port output.
 */
package sample.core.intefaces;

public interface ICallEventListener {
    void onNoCarrier();

    void onCMEError(int code);

    void onCommonError(String errorText);

    void onSuccessCall();

    void onStartCall();

    void onStopCall();

    void onGetProvider(String provider);

    void onChangeTimeToEndCall(int secondsLeft);

    void onGetCCID(String ccid);
}
