/*
 * Lists the channel operating modes; toString returns each mode's Russian display label rather
 * than the constant name.
 */
package sample.core;

public enum ChannelRegimeType {
    UNKNOWN("Неизвестно"),
    ARM("Взятие"),
    DISARM("Снятие"),
    ALARM("Тревога"),
    STANDBY("Дежурный режим");

    private String info;

    ChannelRegimeType(String info) {
        this.info = info;
    }

    @Override
    public String toString() {
        return info;
    }
}
