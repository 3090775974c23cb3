/*
 * Collects the numbers of incoming calls seen on a serial port by reading caller-ID lines of the
 * form CLIP: "number". Each distinct number is kept once. Callers can read back all the numbers,
 * or only those that match a given list when the "+7" and "8" forms are treated as equal.
 */
package sample.core.listeners;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

import sample.core.PhoneNumberCompare;

public class InputCallListener implements SerialPortEventListener {
    private SerialPort serialPort;
    /**
     * Captures the quoted number after CLIP:, so +CLIP: "+79001234567",145 gives +79001234567.
     */
    private static final String INPUT_CALL_REGEXP = "CLIP: \"([+0-9]+)\"";
    /**
     * Because this is a set, the arrays returned from it have no fixed order.
     */
    private Set<String> inputPhones = new HashSet<>();

    public String[] getInputPhones() {
        return inputPhones.toArray(new String[inputPhones.size()]);
    }

    public String[] getOnlyKnownPhones(String[] knownPhones) {
        Set<String> knownPhonesSet = new HashSet<>();
        for (String knownPhone : knownPhones) {
            knownPhonesSet.add(PhoneNumberCompare.changePhoneNumberPrefix(knownPhone));
        }
        // Both sides are passed through changePhoneNumberPrefix, so a received "+79001234567"
        // matches a known "89001234567". The returned numbers keep the form in which they were
        // received.
        return inputPhones.stream().filter(phone -> knownPhonesSet.contains(PhoneNumberCompare.changePhoneNumberPrefix(phone))).toArray(String[]::new);
    }


    public InputCallListener(SerialPort serialPort) {
        this.serialPort = serialPort;
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        int eventValue = event.getEventValue();
        if (eventValue > 0) {
            try {
                String data = serialPort.readString(eventValue);
                Pattern pattern = Pattern.compile(INPUT_CALL_REGEXP);
                Matcher matcher = pattern.matcher(data);
                // Only the first CLIP match in each chunk that is read is kept. A CLIP line cut
                // across two events matches in neither of them.
                if (matcher.find()) {
                    String callPhone = matcher.group(1);
                    inputPhones.add(callPhone);
                }

            } catch (SerialPortException e) {
                e.printStackTrace();
            }
        }
    }
}
