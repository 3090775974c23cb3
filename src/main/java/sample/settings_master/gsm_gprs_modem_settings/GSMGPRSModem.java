/*
 * Holds one modem entry as three Strings: phone number, address and port. Equality and hashing
 * cover all three, so the list can find and replace equal entries.
 */
package sample.settings_master.gsm_gprs_modem_settings;

import java.util.Objects;

public class GSMGPRSModem {

    private String phoneNumber;
    private String modemIPAddress;
    private String modemPort;

    public GSMGPRSModem(String phoneNumber, String modemIPAddress, String modemPort) {
        this.phoneNumber = phoneNumber;
        this.modemIPAddress = modemIPAddress;
        this.modemPort = modemPort;
    }

    /**
     * Leaves phoneNumber null, which asString prints as null.
     */
    public GSMGPRSModem(String modemIPAddress, String modemPort) {
        this.modemIPAddress = modemIPAddress;
        this.modemPort = modemPort;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getModemIPAddress() {
        return modemIPAddress;
    }

    public String getModemPort() {
        return modemPort;
    }
    
    /**
     * Parses the stored text on every call and throws NumberFormatException if it is not an
     * integer.
     */
    public Integer getModemPortAsNumber() throws NumberFormatException{
        return Integer.parseInt(modemPort);
    }

    public void setModemIPAddress(String modemIPAddress) {
        this.modemIPAddress = modemIPAddress;
    }

    public String asString() {
        return phoneNumber + ", " + modemIPAddress + ": " + modemPort;
    }

    /**
     * Null-safe mix of the same three fields equals compares, so equal modems hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(phoneNumber) + 7 * Objects.hashCode(modemIPAddress) + 31 * Objects.hashCode(modemPort);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GSMGPRSModem other = (GSMGPRSModem) obj;
        if (!Objects.equals(this.phoneNumber, other.phoneNumber)) {
            return false;
        }
        if (!Objects.equals(this.modemIPAddress, other.modemIPAddress)) {
            return false;
        }
        if (!Objects.equals(this.modemPort, other.modemPort)) {
            return false;
        }
        return true;
    }

}
