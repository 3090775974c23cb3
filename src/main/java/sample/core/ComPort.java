package sample.core;

/**
 * Последовательный (COM) порт, заданный именем.
 */
public class ComPort {
    private String name;

    public ComPort(String name) {
        this.name = name;
    }

    /**
     * Порт с именем вида COMn.
     */
    public ComPort(int number) {
        // Number 3 gives the name COM3; no range check is made.
        this("COM" + number);
    }

    public String getName() {
        return name;
    }
}
