/*
 * Probes serial ports for modems on its own thread. Each port that opens gets a listener and an AT
 * command, and the thread then waits until every opened port has answered OK or the wait time runs
 * out. Afterwards it closes the opened ports and passes the answering ports to the listener in
 * their input order.
 */
package sample.core.thread;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jssc.SerialPort;
import jssc.SerialPortException;

import sample.core.ComPort;
import sample.core.SerialPortController;
import sample.core.intefaces.IComPortsAnswerListener;

/**
 * Отправляет AT во все порты и сообщает слушателю порты, ответившие OK.
 */
public class ATCheckController extends Thread {
    // общее время ожидания ответа модемов
    private static final long ANSWER_WAIT_TIME = 3000;
    /**
     * Polling step of the wait loop, in milliseconds.
     */
    private static final long CHECK_DELAY = 50;

    private ComPort[] comPorts;
    private IComPortsAnswerListener listener;

    public ATCheckController(ComPort[] comPorts, IComPortsAnswerListener listener) {
        this.comPorts = comPorts;
        this.listener = listener;
        setName("AT check");
    }

    @Override
    public void run() {
        Map<ComPort, SerialPortController> openedPorts = new LinkedHashMap<>();
        // A concurrent set, because the port event callbacks add to it while this thread reads its
        // size.
        Set<ComPort> answeredPorts = ConcurrentHashMap.newKeySet();
        for (ComPort comPort : comPorts) {
            SerialPortController controller = new SerialPortController(comPort);
            SerialPort serialPort = controller.getSerialPort();
            // Text is accumulated per port, so an OK split across two events is still found.
            StringBuilder received = new StringBuilder();
            try {
                controller.open();
                controller.addListener(event -> {
                    if (event.getEventValue() > 0) {
                        try {
                            received.append(serialPort.readString(event.getEventValue()));
                            if (received.indexOf("OK") >= 0) {
                                answeredPorts.add(comPort);
                            }
                        } catch (SerialPortException ignored) {
                        }
                    }
                });
                openedPorts.put(comPort, controller);
                controller.sendData("AT");
            } catch (SerialPortException e) {
                // порт занят или недоступен: он не отвечает
            }
        }
        long endTime = System.currentTimeMillis() + ANSWER_WAIT_TIME;
        // Ports that failed to open are not counted, so the loop can end early once all the opened
        // ones have replied.
        while (answeredPorts.size() < openedPorts.size() && System.currentTimeMillis() < endTime) {
            try {
                Thread.sleep(CHECK_DELAY);
            } catch (InterruptedException e) {
                // An interrupt ends the wait, but the ports are still closed and the result is
                // still reported.
                break;
            }
        }
        openedPorts.values().forEach(controller -> {
            try {
                controller.close();
            } catch (SerialPortException ignored) {
            }
        });
        // Matches by identity on the same ComPort objects and keeps the order of comPorts.
        listener.answeredComPorts(Arrays.stream(comPorts).filter(answeredPorts::contains).toArray(ComPort[]::new));
    }
}
