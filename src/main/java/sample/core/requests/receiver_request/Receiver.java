/*
 * Describes one server event receiver filled in through setters, and extracts numeric ports from
 * its free-form ports text.
 */
package sample.core.requests.receiver_request;

import java.util.Arrays;

/*
Приемник событий сервера
 */
public class Receiver {
    private String name;
    private String version;
    private String description;
    private boolean active;
    private boolean auto;
    /**
     * Starts empty, so getPort works before setPorts is called and returns 0.
     */
    private String ports = "";
    private String activePorts = "";

    public Receiver(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setAuto(Boolean auto) {
        this.auto = auto;
    }

    public void setPorts(String ports) {
        this.ports = ports;
    }

    public void setActivePorts(String activePorts) {
        this.activePorts = activePorts;
    }

    /*
    Порт с номером index в тексте портов, например "7101,7102"; 0, если его нет
     */
    private int getPort(int index) {
        // Splits on runs of non-digits and drops empty pieces, so "7101, 7102" gives [7101, 7102]
        // and a leading separator adds nothing; a digit run beyond int range makes parseInt throw.
        int[] values = Arrays.stream(ports.split("[^0-9]+"))
                .filter(value -> !value.isEmpty())
                .mapToInt(Integer::parseInt)
                .toArray();
        // A missing position, including any index on empty text, yields 0.
        return index < values.length ? values[index] : 0;
    }

    public int getFirstPort() {
        return getPort(0);
    }

    public int getAltPort() {
        return getPort(1);
    }
}
