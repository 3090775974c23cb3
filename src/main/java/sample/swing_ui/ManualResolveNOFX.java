/*
 * Holds one port's manual setup choices: whether its channel is used, its phone number and its
 * CCID.
 */
package sample.swing_ui;

import sample.core.ComPort;

/**
 * Настройки одного порта при ручной настройке в Swing: используется ли канал, его номер и CCID.
 */
public class ManualResolveNOFX {

    private ComPort comPort;
    /**
     * A new entry starts as used, with an empty phone and CCID, so the getters return strings
     * rather than null until a setter passes null.
     */
    private boolean phoneUseProperty = true;
    private String phoneProperty = "";
    private String ccidProperty = "";

    public ManualResolveNOFX(ComPort comPort) {
        this.comPort = comPort;
    }

    public boolean isUse() {
        return phoneUseProperty;
    }

    public void setPhoneUseProperty(boolean phoneUseProperty) {
        this.phoneUseProperty = phoneUseProperty;
    }

    public String getPhone() {
        return phoneProperty;
    }

    /**
     * Autocomplete calls this with the whole field text after a completion or a commit.
     */
    public void setPhoneProperty(String phoneProperty) {
        this.phoneProperty = phoneProperty;
    }

    public ComPort getComPort() {
        return comPort;
    }

    public String getCcidProperty() {
        return ccidProperty;
    }

    public void setCcidProperty(String ccidProperty) {
        this.ccidProperty = ccidProperty;
    }
}
