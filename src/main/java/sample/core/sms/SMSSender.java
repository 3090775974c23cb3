/*
 * Builds the hex text of an SMS-SUBMIT PDU from fixed header fields, the destination number and
 * the message text in UCS2. Numbers starting with + are marked international and sent without the
 * plus; all others are marked unknown format.
 */
package sample.core.sms;

import java.nio.charset.StandardCharsets;

/**
 * Формирование SMS в PDU-формате (SMS-SUBMIT, текст в UCS2).
 */
public class SMSSender {
    // длина адреса SMS-центра: 0, берется из настроек SIM
    private static final String SMSC_LENGTH = "00";
    // SMS-SUBMIT, срок жизни задан в относительном формате
    private static final String FIRST_OCTET = "11";
    private static final String MESSAGE_REFERENCE = "00";
    private static final String INTERNATIONAL_FORMAT = "91";
    private static final String UNKNOWN_FORMAT = "81";
    private static final String PROTOCOL_ID = "00";
    private static final String UCS2_CODING = "08";
    // срок жизни 4 суток
    private static final String VALIDITY_PERIOD = "AA";

    public static String getPDUMessage(String text, String phone) {
        boolean international = phone.startsWith("+");
        String digits = international ? phone.substring(1) : phone;
        // UTF-16BE gives the UCS2 bytes; the user data length field counts bytes, so "Hi" gives 04
        // followed by 00480069.
        byte[] textBytes = text.getBytes(StandardCharsets.UTF_16BE);
        // For phone "+12345" the address part is 05, 91, 2143F5: the length counts the digits, not
        // the padding F.
        return SMSC_LENGTH
                + FIRST_OCTET
                + MESSAGE_REFERENCE
                + toHex(digits.length())
                + (international ? INTERNATIONAL_FORMAT : UNKNOWN_FORMAT)
                + swapSemiOctets(digits)
                + PROTOCOL_ID
                + UCS2_CODING
                + VALIDITY_PERIOD
                + toHex(textBytes.length)
                + toHex(textBytes);
    }

    /**
     * Цифры номера попарно меняются местами, нечетная длина дополняется F: "12345" дает "2143F5".
     */
    private static String swapSemiOctets(String digits) {
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < padded.length(); i += 2) {
            builder.append(padded.charAt(i + 1)).append(padded.charAt(i));
        }
        return builder.toString();
    }

    /**
     * Two uppercase hex digits, so 10 becomes "0A"; values above 255 would produce more digits.
     */
    private static String toHex(int value) {
        return String.format("%02X", value);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns negative bytes into the range 0..255 before formatting.
            builder.append(toHex(b & 0xFF));
        }
        return builder.toString();
    }
}
