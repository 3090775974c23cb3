/*
 * Progress callbacks for matching phones to COM ports. They cover loading the phones, listing the
 * ports, resolving each phone, defining the call port, and a final result that carries a
 * ResolveResult. Most stages have paired success and failure callbacks. Settings-file creation and
 * the selection of active channels are also reported.
 */
package sample.core.intefaces;

import sample.core.ComPort;
import sample.core.Phone;
import sample.core.ResolveResult;

public interface IComPortResolveListener {
    void onStart();

    void onSuccessLoadPhones(Phone[] phones);

    void onFailLoadChannels(String message);

    void onSuccessGetComPorts(ComPort[] comPorts);

    void onFailGetComPorts(String message);

    void onSuccessResolvePhone(String phoneNumber, ComPort resolvePhoneResult);

    /**
     * Reports a phone that could not be matched to a port, with the cause.
     */
    void onFailResolvePhone(String phoneNumber, String cause);

    void onStartResolvePhone(String phone);

    void onStartLoadingPhones();

    void onStartGetComPorts();

    void onResult(String message, ResolveResult resolveResult);

    void onStartDefineCallPort();

    void onDefineCallPort(ComPort callComPort, String callComPortPhone);

    void onDefineActiveComPorts(ComPort[] comPorts);

    void onCreateSettingsFile(String filePath);

    void onFailCreateSettingsFile(String errorMessage);

    void onSelectActiveChannels(String[] phoneNumbers);
}
