/*
 * Keeps every given port except the call port open on its own thread and counts serial events per
 * port until stopThread is called. Each opened port gets a PortEventCountListener paired with a
 * CountProperty. The pairs sit at the same index of two lists, which getEventCountList and getPort
 * read under the object's lock while ports may still be opening.
 */
package sample.core.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jssc.SerialPort;
import jssc.SerialPortException;

import sample.core.ComPort;
import sample.core.SerialPortController;
import sample.core.listeners.PortEventCountListener;
import sample.core.properties.CountProperty;

/**
 * Пока поток работает, все порты, кроме порта звонка, открыты и считают свои события: порт
 * модема, которому звонят, получает больше всех событий (RING, +CLIP).
 */
public class ComPortEventCountThread extends Thread {
    private static final long CHECK_DELAY = 100;
    private static final long STOP_WAIT_TIME = 5000;

    private ComPort[] comPorts;
    private String phone;
    /**
     * Skipped by name comparison, not by object; null means no port is skipped.
     */
    private ComPort callPort;
    /**
     * Volatile, so the change made by stopThread is seen by the polling loop.
     */
    private volatile boolean running = true;
    private List<PortEventCountListener> listeners = new ArrayList<>();
    private List<CountProperty> counts = new ArrayList<>();

    public ComPortEventCountThread(ComPort[] comPorts, String phone, ComPort callPort) {
        this.comPorts = comPorts;
        this.phone = phone;
        this.callPort = callPort;
    }

    @Override
    public void run() {
        List<SerialPortController> controllers = new ArrayList<>();
        for (ComPort comPort : comPorts) {
            if (callPort != null && callPort.getName().equals(comPort.getName())) {
                continue;
            }
            SerialPortController controller = new SerialPortController(comPort);
            try {
                controller.open();
                controller.setDefaultParams();
                CountProperty count = new CountProperty();
                PortEventCountListener listener = new PortEventCountListener(controller.getSerialPort(), count);
                controller.addListener(listener);
                controllers.add(controller);
                // The listener and its count are added together under the lock, so the
                // synchronized readers never see one list longer than the other.
                synchronized (this) {
                    listeners.add(listener);
                    counts.add(count);
                }
            } catch (SerialPortException e) {
                // A port that fails to open or to configure is logged with the phone and left out
                // of the counts.
                System.out.println(phone + ": " + e);
            }
        }
        while (running) {
            try {
                Thread.sleep(CHECK_DELAY);
            } catch (InterruptedException e) {
                break;
            }
        }
        // The ports in controllers are closed once the loop ends, either through stopThread or
        // through an interrupt.
        controllers.forEach(controller -> {
            try {
                controller.close();
            } catch (SerialPortException ignored) {
            }
        });
    }

    /**
     * Останавливает поток; по возвращении его порты закрыты.
     */
    public void stopThread() {
        running = false;
        try {
            // Waits at most 5 seconds for run to finish closing the ports.
            join(STOP_WAIT_TIME);
        } catch (InterruptedException ignored) {
        }
    }

    public synchronized String getEventCountList() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < listeners.size(); i++) {
            items.add(listeners.get(i).getSerialPort().getPortName() + ": " + counts.get(i).get());
        }
        // Example result: "COM3: 0, COM5: 4"; the text is empty before any port is added.
        return items.stream().collect(Collectors.joining(", "));
    }

    /**
     * Порт с наибольшим числом событий или null, если событий не было.
     */
    public synchronized SerialPort getPort() {
        int best = -1;
        for (int i = 0; i < counts.size(); i++) {
            // The strict comparison keeps the earliest port on ties: counts [0, 3, 3] pick index
            // 1.
            if (counts.get(i).get() > 0 && (best < 0 || counts.get(i).get() > counts.get(best).get())) {
                best = i;
            }
        }
        return best < 0 ? null : listeners.get(best).getSerialPort();
    }
}
