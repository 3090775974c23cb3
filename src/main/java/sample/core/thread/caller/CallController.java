/*
 * Runs one call on a separate thread. The thread opens the modem port, forwards its events to the
 * call listener, sends the operator and CCID queries and the dial command, and then counts down
 * the call time. The active flag, guarded by lock, lets only one of the countdown, a port error or
 * interruptCall end the call, and endCall is the one place that hangs up and closes the port.
 */
package sample.core.thread.caller;

import jssc.SerialPortException;

import sample.core.SerialPortController;
import sample.core.intefaces.ICallEventListener;
import sample.core.listeners.ConsolePortEventListener;

/**
 * Звонок с модема на номер: запрос оператора и CCID, набор номера, отсчет времени звонка и
 * сброс вызова по его окончании.
 */
public class CallController {
    private static final long SECOND = 1000;
    // пауза, чтобы модем успел ответить на команду
    private static final long COMMAND_DELAY = 300;

    private String phone;
    private SerialPortController portController;
    private long callTimeMs;
    private ICallEventListener listener;

    private final Object lock = new Object();
    private boolean active = false;
    private Thread callThread;

    public CallController(String phone, SerialPortController portController, long callTimeMs, ICallEventListener listener) {
        this.phone = phone;
        this.portController = portController;
        this.callTimeMs = callTimeMs;
        this.listener = listener;
    }

    public void startCall() {
        synchronized (lock) {
            active = true;
            callThread = new Thread(this::call);
            callThread.setName("call " + phone);
            callThread.start();
        }
    }

    private void call() {
        try {
            synchronized (lock) {
                // If interruptCall ran before this thread started, the port is never opened.
                if (!active) return;
                portController.open();
                portController.setDefaultParams();
                ConsolePortEventListener eventListener = new ConsolePortEventListener(portController.getSerialPort());
                eventListener.addCallEventListener(listener);
                portController.addListener(eventListener);
            }
            // A false result means the call was already ended or sendData reported failure; the
            // thread then stops without sending further commands.
            if (!send("AT+COPS?")) return;
            Thread.sleep(COMMAND_DELAY);
            if (!send("AT+CCID")) return;
            Thread.sleep(COMMAND_DELAY);
            if (!send("ATD" + phone + ";")) return;
            if (listener != null) listener.onStartCall();
            // Reports the whole seconds left and sleeps at most one second per step: 2500 ms
            // reports 2, 1 and 0 while sleeping 1000, 1000 and 500.
            for (long timeLeft = callTimeMs; timeLeft > 0; timeLeft -= SECOND) {
                if (listener != null) listener.onChangeTimeToEndCall((int) (timeLeft / SECOND));
                Thread.sleep(Math.min(SECOND, timeLeft));
            }
        } catch (SerialPortException e) {
            if (listener != null) listener.onCommonError(e.toString());
            // onStopCall is reported only if this path ended the call, not an interruptCall
            // running at the same time.
            if (endCall() && listener != null) listener.onStopCall();
            return;
        } catch (InterruptedException e) {
            // звонок прерван через interruptCall
            return;
        }
        // After the full countdown the call is hung up, and success is reported unless
        // interruptCall ended the call first.
        if (endCall() && listener != null) listener.onSuccessCall();
    }

    /**
     * Команда отправляется, только пока звонок не завершен.
     */
    private boolean send(String command) throws SerialPortException {
        synchronized (lock) {
            return active && portController.sendData(command);
        }
    }

    /**
     * Сбрасывает вызов и закрывает порт; false, если звонок уже был завершен.
     */
    private boolean endCall() {
        synchronized (lock) {
            if (!active) return false;
            active = false;
            try {
                // ATH is sent only if the port is open, for example not when opening it failed.
                if (portController.getSerialPort().isOpened()) {
                    portController.sendData("ATH");
                }
                portController.close();
            } catch (SerialPortException e) {
                System.out.println(phone + ": " + e);
            }
            return true;
        }
    }

    /**
     * Досрочно завершает звонок; для уже завершенного звонка ничего не делает.
     */
    public void interruptCall() {
        Thread thread;
        synchronized (lock) {
            thread = callThread;
        }
        // The thread is interrupted only after active is cleared, so its sleep throws and it
        // returns without reporting a second time.
        if (endCall()) {
            if (thread != null) thread.interrupt();
            if (listener != null) listener.onStopCall();
        }
    }
}
