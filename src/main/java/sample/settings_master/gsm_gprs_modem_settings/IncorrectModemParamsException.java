/*
 * Checked exception whose message joins the parameter and the reason as "param: reason".
 */
package sample.settings_master.gsm_gprs_modem_settings;

/**
 * Исключение неверно заданного параметра модема.
 */
public class IncorrectModemParamsException extends Exception {
    public IncorrectModemParamsException(String param, String reason) {
        super(param + ": " + reason);
    }
}
