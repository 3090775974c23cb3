/*
 * Collects the outcome of matching phone numbers to COM ports. Matched phones go into a map,
 * unmatched ones into a list, and one port with its number can be kept apart as the call port.
 * getInfo turns the counts into a one-line status string. The lookup methods let callers check
 * whether a phone or a port is already taken before assigning it.
 */
package sample.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ResolveResult {
    private List<String> unresolvedPhones = new ArrayList<>();
    private Map<String, ComPort> resolvedPhones = new HashMap<>();

    private ComPort callComPort = null;
    private String callPortPhoneNumber = null;


    /**
     * A phone is left out only if it is already resolved at this point. Resolving it later does
     * not remove it from the list, and adding it twice lists it twice.
     */
    public void addUnresolvedPhone(String phone) {
        if(!resolvedPhones.containsKey(phone)) {
            unresolvedPhones.add(phone);
        }
    }

    public boolean isResolvedCallComPort() {
        // Both the port and its number must be set; setting only one leaves this false.
        return callComPort != null && callPortPhoneNumber != null;
    }

    public void addResolvedPhone(String phone, ComPort comPort) {
        resolvedPhones.put(phone, comPort);
    }

    /**
     * A phone that was listed as unresolved and later resolved is counted in both parts.
     */
    private int getTotalSize() {
        return unresolvedPhones.size() + resolvedPhones.size();
    }

    /**
     * With 3 resolved phones and 1 unresolved "8900", this gives the counts 3 / 4 (each padded to
     * width 5), then ";", then the unresolved list. With none unresolved, only the counts and ";"
     * remain.
     */
    String getInfo(){
        String unresolvedPhonesList = unresolvedPhones.stream().collect(Collectors.joining(","));
        String definesChannelsInfo = String.format("Определено каналов: %5d / %5d ",
                resolvedPhones.size(),
                getTotalSize());
        String unresolvedChannelsInfo = String.format("Неопределенные каналы: %s",
                unresolvedPhonesList);
        String info = definesChannelsInfo +";";
        if(unresolvedPhones.size() >0){
            info += unresolvedChannelsInfo;
        }
        return info;
    }

    /**
     * Returns the field itself, so changes the caller makes show up here.
     */
    public Map<String, ComPort> getResolvedPhones() {
        return resolvedPhones;
    }

    public ComPort getCallComPort() {
        return callComPort;
    }

    public void setCallComPort(ComPort callComPort) {
        this.callComPort = callComPort;
    }

    public String getCallPortPhoneNumber() {
        return callPortPhoneNumber;
    }

    public void setCallPortPhoneNumber(String callPortPhoneNumber) {
        this.callPortPhoneNumber = callPortPhoneNumber;
    }

    public boolean phoneAlreadyDefined(String phone) {
        // The call port number may still be unset, so it is compared from the phone's side.
        return resolvedPhones.containsKey(phone) || phone.equals(callPortPhoneNumber);
    }

    /**
     * Ports are compared by getName, so two ComPort objects with the same name count as the same
     * port.
     */
    public boolean hasComPortInResolved(ComPort comPort) {
        return resolvedPhones.entrySet().stream().anyMatch(entry -> entry.getValue().getName().equals(comPort.getName()));
    }

    /**
     * Returns the phone mapped to a port with the same name, or null. With several such phones,
     * which one comes first depends on HashMap iteration order.
     */
    public String getPhoneOfResolvedComPort(ComPort comPort) {
        Map.Entry<String, ComPort> resolvedEntry = resolvedPhones.entrySet().stream().filter(entry -> entry.getValue().getName().equals(comPort.getName())).findFirst().orElse(null);
        if (resolvedEntry != null) return resolvedEntry.getKey();
        return null;
    }
}
