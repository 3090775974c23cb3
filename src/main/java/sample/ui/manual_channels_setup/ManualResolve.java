/*
 * Holds one COM port's manual setup: whether it is used and its phone number, each following a UI
 * property through one-way binding, plus a plain CCID string. The getters return the current bound
 * values.
 */
package sample.ui.manual_channels_setup;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import sample.core.ComPort;

public class ManualResolve {

    private ComPort comPort;
    /**
     * Reads true until bindUseProperty is called.
     */
    private BooleanProperty phoneUseProperty = new SimpleBooleanProperty(true);
    private StringProperty phoneProperty = new SimpleStringProperty("");
    /**
     * A plain String, despite its name, so changes to it are not observable.
     */
    private String ccidProperty = "";

    public ManualResolve(ComPort comPort) {
        this.comPort = comPort;
    }

    public void bindUseProperty(BooleanProperty booleanProperty){
        // One-way binding: from now on the value follows the source, and a later bind replaces the
        // earlier source.
        phoneUseProperty.bind(booleanProperty);
    }

    public void bindPhoneNumberProperty(StringProperty stringProperty){
        // Until this is bound, getPhone returns an empty string.
        phoneProperty.bind(stringProperty);
    }

    public boolean isUse(){
        return phoneUseProperty.get();
    }

    public String getPhone(){
        return phoneProperty.get();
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
