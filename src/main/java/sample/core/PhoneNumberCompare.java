/*
 * Compares phone numbers so that the "+7" and "8" forms of the same number count as equal.
 */
package sample.core;

public class PhoneNumberCompare {

    public static String changePhoneNumberPrefix(String phone) {
        return phone.replace("+7", "8");
    }

    /**
     * For example, "+79001234567" and "89001234567" both become "89001234567" and match. replace
     * changes every "+7" in the string, not only a leading one.
     */
    public static boolean isPhonesEqual(String phone1, String phone2) {
        if (phone1.equals(phone2)) return true;
        phone1 = changePhoneNumberPrefix(phone1);
        phone2 = changePhoneNumberPrefix(phone2);
        return phone1.equals(phone2);
    }
}
