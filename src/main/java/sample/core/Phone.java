/*
 * Holds a modem channel's phone number text, set only by the constructor.
 */
package sample.core;

/**
 * Номер телефона канала модема.
 */
public class Phone {
    private String value;

    public Phone(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
