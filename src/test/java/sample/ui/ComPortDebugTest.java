/*
 * Drives the COM port debug window end to end through the helpers inherited from Stands. It opens
 * the window, waits for a tab titled with each modem port, and uses the tab of the second phone's
 * port to send an AT command and an SMS, checking both the tab's log and bankLines. It then opens
 * a second window, closes the first and opens a third, and expects each port to be open exactly
 * once. lastWindowTabs finds the newest window by its "Отладка" title.
 */
package sample.ui;

import static org.junit.Assert.assertEquals;
import static sample.Stands.*;

import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.Test;

import sample.Stands;

import sample.ui.com_port_debug.FXMLComPortDebugController;

/**
 * The JavaFX COM port debug console.
 */
public class ComPortDebugTest extends Stands {

    @Test
    public void tabPerPortSendsCommandAndSms() throws Exception {
        fx(() -> {
            FXMLComPortDebugController.show();
            return null;
        });
        Stage stage = waitStage("Отладка");
        TabPane tabs = node(stage, "tabPaneComPorts");
        // Tabs appear after the window is shown, so this polls for up to 20 s; containsAll allows
        // extra tabs beyond the modem ports.
        waitFor(() -> tabs.getTabs().stream().map(Tab::getText).collect(Collectors.toList()).containsAll(modemPorts.values()), 20000);

        String sender = PHONES[1];
        // modemPorts maps a phone to the port name used as the tab title, so this picks the
        // sender's tab; get() cannot fail once the wait above has passed.
        Node panel = fx(() -> tabs.getTabs().stream()
                .filter(tab -> tab.getText().equals(modemPorts.get(sender)))
                .findFirst().get().getContent());
        // The lookups run on this tab's content, not the scene, because every tab holds controls
        // with the same ids.
        TextArea log = fx(() -> (TextArea) panel.lookup("#textAreaLog"));
        fxRun(() -> {
            ((TextField) panel.lookup("#textFieldAtCommand")).setText("AT+COPS?");
            ((Button) panel.lookup("#buttonSend")).fire();
        });
        // The reply must quote the operator in +COPS form, e.g. +COPS: 0,0,"<OPERATOR>".
        waitFor(() -> log.getText().contains("+COPS: 0,0,\"" + OPERATOR + "\""), 10000);

        fxRun(() -> {
            ((TextField) panel.lookup("#textFieldCallNumber")).setText("+79990000000");
            ((TextField) panel.lookup("#textFieldSMSText")).setText("Проверка связи");
            ((Button) panel.lookup("#buttonSendSMS")).fire();
        });
        // The SMS must reach bankLines as "SMS from <sender> to <number>: <text>" and the modem's
        // +CMGS reply must then reach the log.
        waitFor(() -> bankLines.contains("SMS from " + sender + " to +79990000000: Проверка связи"), 10000);
        waitFor(() -> log.getText().contains("+CMGS: "), 10000);

        // a second window takes the ports over; the first one closed after it must not lose it,
        // so a third window releases the second one's ports before it opens them
        fx(() -> {
            FXMLComPortDebugController.show();
            return null;
        });
        waitFor(() -> lastWindowTabs().containsAll(modemPorts.values()), 20000);
        fxRun(() -> {
            // Stage.hide() alone does not fire WINDOW_CLOSE_REQUEST, so the event is fired first
            // to run the window's close handling as a user close would.
            Event.fireEvent(stage, new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            stage.hide();
        });
        fx(() -> {
            FXMLComPortDebugController.show();
            return null;
        });
        waitFor(() -> lastWindowTabs().containsAll(modemPorts.values()), 20000);
        // With the third window open, 1 is expected for each port; 2 would mean the second
        // window's handle was kept alongside the third's.
        for (String port : modemPorts.values()) {
            assertEquals(port, 1, openPortCount(port));
        }
    }

    /** The port tabs of the debug window opened last. */
    private static List<String> lastWindowTabs() {
        // fx is declared to throw Exception; rewrapping as AssertionError keeps this helper free
        // of a throws clause so the waitFor conditions can call it.
        try {
            return fx(() -> {
                List<Stage> windows = javafx.stage.Window.getWindows().stream()
                        .filter(window -> window instanceof Stage && "Отладка".equals(((Stage) window).getTitle()))
                        .map(window -> (Stage) window)
                        .collect(Collectors.toList());
                // Window.getWindows lists only showing windows, so the hidden first stage is
                // skipped and the last titled entry is taken as the newest; an empty list throws
                // here.
                TabPane tabs = (TabPane) windows.get(windows.size() - 1).getScene().lookup("#tabPaneComPorts");
                return tabs.getTabs().stream().map(Tab::getText).collect(Collectors.toList());
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
