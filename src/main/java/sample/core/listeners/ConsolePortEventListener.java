/*
 * Reads modem output from one serial port and prints each line to standard output with the port
 * name, the time and the event flags. It then turns recognised responses into calls on the
 * registered ICallEventListener objects. serialEvent reads the available characters, splits them
 * into non-empty lines and hands each line to processData. processData checks a line in a fixed
 * order: CME error, other error, NO CARRIER, operator name, then SIM CCID. Once one check matches,
 * the later checks are skipped for that line.
 */
package sample.core.listeners;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

import sample.core.intefaces.ICallEventListener;

public class ConsolePortEventListener implements SerialPortEventListener {
    private SerialPort serialPort;

    public ConsolePortEventListener(SerialPort serialPort) {
        this.serialPort = serialPort;
    }


    /**
     * Listeners are notified in the order they were added. addCallEventListener never adds null,
     * and each loop also checks every entry for null before calling it.
     */
    private List<ICallEventListener> callEventListeners = new ArrayList<>();

    public void addCallEventListener(ICallEventListener iCallEventListener) {
        if (iCallEventListener == null) return;
        callEventListeners.add(iCallEventListener);
    }

    public void clearCallEventListenerList() {
        callEventListeners.clear();
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        final int eventValue = event.getEventValue();
        // The event value is treated as the number of characters to read; zero or less means the
        // event is ignored.
        if (eventValue > 0) {
            try {
                String data = serialPort.readString(eventValue);
                // Splitting on runs of CR and LF and dropping empty pieces turns "\r\nOK\r\n" into
                // just "OK". A response split across two events is handled as two separate partial
                // lines.
                List<String> lines = Stream.of(data.split("[\r\n]+")).filter(str -> str.length() > 0).collect(Collectors.toList());
                for (final String splitData : lines) {
                    logEvent(event, splitData);
                    processData(splitData);
                }
            } catch (SerialPortException e) {
                // A failed read is logged and the event is dropped; no listener is told.
                logException(e);
            }
        }
    }

    private void processData(final String data) {
        if (data == null || data.isEmpty()) return;
        // This check must come before the plain "ERROR" check, because a CME line also contains
        // "ERROR". In the other order, CME errors would be reported as common errors.
        if (data.contains("CME ERROR:")) {
            for (ICallEventListener listener : callEventListeners) {
                if (listener != null)
                    try {
                        // For example, "+CME ERROR: 10" gives code 10. If no digits follow the
                        // colon, no callback fires. A number too large for an int makes parseInt
                        // throw, and the error is then reported as code 0.
                        Pattern pattern = Pattern.compile("CME ERROR[\\s]?:[\\s]?([0-9]+)");
                        Matcher matcher = pattern.matcher(data);
                        if(matcher.find()) {
                            String group = matcher.group(1);
                            int code = Integer.parseInt(group);
                            listener.onCMEError(code);
                        }
                    } catch (Exception ex) {
                        listener.onCMEError(0);
                    }
            }
            return;
        }
        // Any other line that contains "ERROR" is passed on whole as the error text.
        if (data.contains("ERROR")) {
            for (ICallEventListener listener : callEventListeners) {
                if (listener != null)
                    listener.onCommonError(data);
            }
            return;
        }
        if (data.contains("NO CARRIER")) {
            for (ICallEventListener listener : callEventListeners) {
                if (listener != null)
                    listener.onNoCarrier();
            }
            return;
        }
        // Matches an operator reply such as +COPS: 0,0,"OPER". The third field may hold Latin or
        // Cyrillic letters, digits, hyphens, dots, quotes and spaces, and the quotes are removed
        // before reporting, so this example reports OPER.
        Pattern pattern = Pattern.compile("COPS:[\\s]*[0-9]+,[0-9]+,([0-9a-zA-Zа-яА-Я-.\" ]+)");

        Matcher matcher = pattern.matcher(data);
        if (matcher.find()) {
            String providerName = matcher.group(1);
            providerName = providerName.replaceAll("\"", "");
            for (ICallEventListener listener : callEventListeners) {
                if (listener != null)
                    listener.onGetProvider(providerName);
            }
            return;
        }
        // Matches a run that starts with 8970 and is followed by 10 to 16 hex digits, with
        // optional quotes, and the captured value keeps the 8970. The leading part is a character
        // class, so any mix of C, I, D and colon may come before it. With no anchors, any line
        // containing such a run matches.
        Pattern patternCCID = Pattern.compile("[CCID:]*[\\s]?[\"]?(8970([0-9a-fA-F]{10,16}))[\"]?");
        Matcher matcherCCID = patternCCID.matcher(data);
        if(matcherCCID.find()) {
            final String ccid = matcherCCID.group(1);
            for (ICallEventListener listener : callEventListeners) {
                if (listener != null)
                    listener.onGetCCID(ccid);
            }
        }
    }

    /**
     * Prints the port, the time and the exception text to standard output, marked with [X].
     */
    private void logException(final Exception e) {
        String time = Calendar.getInstance().getTime().toString();
        String logFormat = String.format("%s: %s [X] %s",
                serialPort.getPortName(),
                time,
                e.toString()
        );
        System.out.println(logFormat);
    }

    private void logEvent(SerialPortEvent event, final String data) {
        String time = Calendar.getInstance().getTime().toString();
        String type = getTypeInfo(event);
        String logFormat = String.format("%s:%s [%s] %s",
                serialPort.getPortName(),
                time,
                type,
                data
        );
        System.out.println(logFormat);
    }

    /**
     * Joins the names of all flags set on the event with commas, for example "RX_CHAR". An event
     * with no flags gives an empty string.
     */
    private static String getTypeInfo(final SerialPortEvent event) {
        List<String> types = new ArrayList<>();
        if (event.isRING()) {
            types.add("RING");
        }
        if (event.isRXCHAR()) {
            types.add("RX_CHAR");
        }
        if (event.isBREAK()) {
            types.add("BREAK");
        }
        if (event.isCTS()) {
            types.add("CTS");
        }
        if (event.isDSR()) {
            types.add("DSR");
        }
        if (event.isERR()) {
            types.add("ERR");
        }
        if (event.isRLSD()) {
            types.add("RLSD");
        }
        if (event.isTXEMPTY()) {
            types.add("TX_EMPTY");
        }
        return types.stream().collect(Collectors.joining(","));
    }
}
