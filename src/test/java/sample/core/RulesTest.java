/*
 * Checks the core rules directly, without windows or the programs that Stands starts. modemEvents
 * and resolve turn event-driven classes into plain return values. The first feeds one line through
 * a SerialPort subclass that never touches a device, and the second listens through a dynamic
 * proxy and waits for the first result. The other tests call parsers, builders and comparison
 * helpers and compare the output with exact strings, so JSON key order and spacing are part of
 * what is checked.
 */
package sample.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jssc.SerialPort;
import jssc.SerialPortEvent;

import org.junit.Test;

import sample.converter.JsonConverter;
import sample.core.intefaces.ICallEventListener;
import sample.core.intefaces.IComPortResolveListener;
import sample.core.listeners.ConsolePortEventListener;
import sample.core.prototype.RealComPortList;
import sample.core.prototype.ServerChannelsRequest;
import sample.core.prototype.TestPhoneSource;
import sample.core.requests.AnswerParser;
import sample.core.requests.exceptions.AuthException;
import sample.core.requests.exceptions.IncorrectTypeException;
import sample.core.requests.exceptions.NoFieldException;
import sample.core.requests.params.IntParam;
import sample.core.requests.params.StringParam;
import sample.core.requests.receiver_request.Receiver;
import sample.core.requests.receiver_request.ReceiversRequest;
import sample.core.sms.SMSSender;
import sample.io.FileSaver;
import sample.settings_master.gsm_gprs_modem_settings.GSMGPRSModem;
import sample.swing_ui.ManualResolveNOFX;
import sample.ui.server_settings_panel.FXMLServerSettingsPanelController;

/**
 * The rules the jobs rest on: modem replies, server answers, configs, numbers and checks.
 */
public class RulesTest {

    /** The events ConsolePortEventListener raises for one line a modem sends. */
    private static List<String> modemEvents(String line) {
        // Overriding readString makes the listener receive the given line whatever byte count it
        // asks for, so no port is opened and "COM1" serves only as a name.
        SerialPort port = new SerialPort("COM1") {
            @Override
            public String readString(int byteCount) {
                return line;
            }
        };
        List<String> events = new ArrayList<>();
        ConsolePortEventListener listener = new ConsolePortEventListener(port);
        // Only the callbacks that carry information are recorded, each as a short tag plus its
        // argument, so an unexpected event shows up in the compared list.
        listener.addCallEventListener(new ICallEventListener() {
            public void onNoCarrier() { events.add("no carrier"); }
            public void onCMEError(int code) { events.add("cme " + code); }
            public void onCommonError(String errorText) { events.add("error " + errorText); }
            public void onSuccessCall() { }
            public void onStartCall() { }
            public void onStopCall() { }
            public void onGetProvider(String provider) { events.add("provider " + provider); }
            public void onChangeTimeToEndCall(int second) { }
            public void onGetCCID(String ccid) { events.add("ccid " + ccid); }
        });
        // An RXCHAR event whose value is the line length imitates that many bytes having arrived.
        listener.serialEvent(new SerialPortEvent(port, SerialPortEvent.RXCHAR, line.length()));
        return events;
    }

    @Test
    public void modemRepliesBecomeCallEvents() {
        // A CME error yields its numeric code, a bare ERROR line yields the text "ERROR", and RING
        // yields no event. The CCID case shows that the trailing OK does not become part of the
        // number.
        assertEquals(List.of("cme 10"), modemEvents("\r\n+CME ERROR: 10\r\n"));
        assertEquals(List.of("error ERROR"), modemEvents("ERROR\r\n"));
        assertEquals(List.of("no carrier"), modemEvents("\r\nNO CARRIER\r\n"));
        assertEquals(List.of("provider Beeline"), modemEvents("+COPS: 0,0,\"Beeline\""));
        assertEquals(List.of("ccid 8970012345678901234"), modemEvents("+CCID: 8970012345678901234\r\nOK"));
        assertEquals(List.of(), modemEvents("RING"));
    }

    @Test
    public void receiversAnswerIsParsedOrRejected() throws Exception {
        // The text "7101, 7102" splits, despite its space, into first port 7101 and alternate port
        // 7102. "Other" has no active field, so it reads as inactive, and its empty ports text
        // leaves its first port at 0.
        Map<String, Receiver> receivers = AnswerParser.parseReceiversAnswer(
                "{\"result\":[{\"name\":\"GsmModem\",\"active\":true,\"ports\":\"7101, 7102\"},{\"name\":\"Other\",\"ports\":\"\"}]}");
        Receiver gsmModem = receivers.get("GsmModem");
        assertTrue(gsmModem.isActive());
        assertEquals(7101, gsmModem.getFirstPort());
        assertEquals(7102, gsmModem.getAltPort());
        assertFalse(receivers.get("Other").isActive());
        assertEquals(0, receivers.get("Other").getFirstPort());

        // An answer without "result" gives NoFieldException, and an error whose description is the
        // not-authorised text gives AuthException. Any other error description gives
        // IncorrectTypeException.
        assertRejected("{\"answer\":[]}", NoFieldException.class);
        assertRejected("{\"result\":\"error\",\"description\":\"Пользователь не авторизирован\"}", AuthException.class);
        assertRejected("{\"result\":\"error\",\"description\":\"Другая ошибка\"}", IncorrectTypeException.class);
    }

    /**
     * The exact class is compared, so a subclass of the expected exception fails. fail() throws an
     * AssertionError, which is an Error and not an Exception, so the catch below does not swallow
     * it.
     */
    private static void assertRejected(String answer, Class<? extends Exception> expected) {
        try {
            AnswerParser.parseReceiversAnswer(answer);
            fail("no exception for " + answer);
        } catch (Exception e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void requestJoinsItsParameters() {
        ReceiversRequest request = new ReceiversRequest();
        // The URL ends in "?" even with no parameters. Parameters follow in the order they were
        // added, joined by "&", with the int written in decimal.
        assertEquals("receivers?", request.getFullUrl());
        request.addParam(new StringParam("login", "admin"));
        request.addParam(new IntParam("limit", 5));
        assertEquals("receivers?login=admin&limit=5", request.getFullUrl());
    }

    @Test
    public void configsCarryServerAndPorts() {
        ServerInfo serverInfo = new ServerInfo("10.0.0.5", 7101);
        ResolveResult resolveResult = new ResolveResult();
        resolveResult.addResolvedPhone("89000000001", new ComPort("COM3"));
        // For each resolved phone, the automatic config lists the phone, the port name and the
        // type COM next to the server's address and port.
        JsonObject automatic = JsonParser.parseString(ComPortResolver.getResultAsJsonConfig(resolveResult, serverInfo)).getAsJsonObject();
        assertEquals("{\"address\":\"10.0.0.5\",\"port\":7101}", automatic.get("server").toString());
        assertEquals("[{\"phone\":\"89000000001\",\"port\":\"COM3\",\"type\":\"COM\"}]", automatic.get("ports").toString());

        ManualResolveNOFX manualResolve = new ManualResolveNOFX(new ComPort("COM4"));
        manualResolve.setPhoneProperty("89000000002");
        manualResolve.setCcidProperty("8970000000000000001");
        // The manual config also carries alt_port, here equal to the port, and places each entry's
        // ccid between port and type. The string comparison fixes that key order.
        JsonObject manual = JsonParser.parseString(ComPortResolver.getResultAsJsonConfig(new ManualResolveNOFX[]{manualResolve}, serverInfo)).getAsJsonObject();
        assertEquals(7101, manual.getAsJsonObject("server").get("alt_port").getAsInt());
        assertEquals("{\"phone\":\"89000000002\",\"port\":\"COM4\",\"ccid\":\"8970000000000000001\",\"type\":\"COM\"}",
                manual.getAsJsonArray("ports").get(0).toString());

        // A GSM/GPRS modem entry has the type IP_OUT, keeps its port as a string and adds the
        // modem's own address.
        String modems = JsonConverter.createConfig(serverInfo, new GSMGPRSModem[]{new GSMGPRSModem("8900", "10.0.0.9", "5000")});
        assertEquals("{\"server\":{\"address\":\"10.0.0.5\",\"port\":7101},\"ports\":[{\"phone\":\"8900\",\"port\":\"5000\",\"address\":\"10.0.0.9\",\"type\":\"IP_OUT\"}]}", modems);

        // a file that could not be written whole is no success
        assertFalse(FileSaver.saveToFileWithConfirm("/dev", "full", modems));

        // The server part can be read back from a saved config. A config with no server object
        // gives null rather than an exception.
        ServerInfo parsed = ComPortResolver.parseJsonAsServerInfo(modems);
        assertEquals("10.0.0.5", parsed.getServerAddress());
        assertEquals(7101, parsed.getServerPort());
        assertNull(ComPortResolver.parseJsonAsServerInfo("{\"ports\":[]}"));
    }

    /** The result messages of an automatic run. */
    private static List<String> resolve(ComPortResolver resolver) throws InterruptedException {
        // Results arrive on the resolver's own thread, so a concurrent list is used.
        List<String> results = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The proxy implements the listener without naming its other methods. It records the text
        // passed to onResult, returns 0 for hashCode and compares by identity for equals, so the
        // resolver can store the listener and compare it. Every other call returns null, which
        // suits only methods that return void or an object.
        resolver.addListener((IComPortResolveListener) java.lang.reflect.Proxy.newProxyInstance(
                IComPortResolveListener.class.getClassLoader(), new Class<?>[]{IComPortResolveListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onResult")) results.add((String) args[0]);
                    return method.getName().equals("hashCode") ? 0 : method.getName().equals("equals") ? proxy == args[0] : null;
                }));
        resolver.start();
        // Waits up to 20 seconds for the first result and returns whatever has arrived, so a
        // timeout shows up as an empty list in the caller's comparison.
        long end = System.currentTimeMillis() + 20000;
        while (results.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(100);
        return results;
    }

    @Test
    public void automaticRunStopsWithoutPhonesOrActivePorts() throws Exception {
        // Nothing is expected to listen on port 1, so the channel request yields no phone numbers
        // and the run ends with the error for missing phone numbers.
        ServerInfo noServer = new ServerInfo("127.0.0.1", 1, "admin", "admin");
        assertEquals(List.of("Ошибка: отсутствуют номера телефонов"),
                resolve(new ComPortResolver(new ServerChannelsRequest(noServer), new RealComPortList())));
        // With phones available, an empty port list gives the error for missing COM ports. A port
        // that cannot be opened gives the error for missing active COM ports.
        assertEquals(List.of("Ошибка: отсутствуют COM-порты"),
                resolve(new ComPortResolver(new TestPhoneSource(), () -> new ComPort[0])));
        assertEquals(List.of("Ошибка: отсутствуют активные COM-порты"),
                resolve(new ComPortResolver(new TestPhoneSource(), () -> new ComPort[]{new ComPort("/dev/ttyNONE")})));
    }

    @Test
    public void summaryCountsResolvedAndListsUnresolved() {
        ResolveResult resolveResult = new ResolveResult();
        // Phone 1 is added as resolved and then as unresolved. Both counts show 1, each
        // right-aligned in five characters, and no unresolved channel is listed.
        resolveResult.addResolvedPhone("1", new ComPort(1));
        resolveResult.addUnresolvedPhone("1");
        assertEquals("Определено каналов:     1 /     1 ;", resolveResult.getInfo());
        resolveResult.addUnresolvedPhone("2");
        // Adding phone 2 as unresolved raises the second count to 2 and appends phone 2 after the
        // unresolved label.
        assertEquals("Определено каналов:     1 /     2 ;Неопределенные каналы: 2", resolveResult.getInfo());
        assertFalse(resolveResult.isResolvedCallComPort());
        assertFalse(resolveResult.phoneAlreadyDefined("3"));
        // ComPort(1) and ComPort("COM1") count as the same port.
        assertTrue(resolveResult.hasComPortInResolved(new ComPort("COM1")));
    }

    @Test
    public void numbersAndNamesAreCompared() {
        // The port value is the number at the end of the name, for both Windows-style and
        // Linux-style names.
        assertEquals(12, ComPortResolver.getComPortValue("COM12"));
        assertEquals(3, ComPortResolver.getComPortValue("/dev/ttyUSB3"));
        // A +7 prefix and a leading 8 count as the same number, but a different final digit does
        // not.
        assertTrue(PhoneNumberCompare.isPhonesEqual("+79001234567", "89001234567"));
        assertFalse(PhoneNumberCompare.isPhonesEqual("+79001234567", "89001234568"));
        assertEquals("21232f297a57a5a743894a0e4a801fc3", ComPortResolver.MD5("admin"));
    }

    @Test
    public void portTextMustBeFrom1To65535() {
        FXMLServerSettingsPanelController panel = new FXMLServerSettingsPanelController();
        // Valid ports run from 1 to 65535. Text that is not a number is rejected rather than
        // throwing.
        assertTrue(panel.checkPort("65535"));
        assertFalse(panel.checkPort("0"));
        assertFalse(panel.checkPort("65536"));
        assertFalse(panel.checkPort("порт"));
    }

    @Test
    public void smsPduHasSwappedNumberAndUcs2Text() {
        // The number is written with its digits swapped in pairs and an F padding an odd final
        // digit, so +79001234567 appears as 9700214365F7 and "0123" as 1032. The text follows in
        // UCS-2.
        assertEquals("0011000B919700214365F70008AA0400480069", SMSSender.getPDUMessage("Hi", "+79001234567"));
        assertEquals("001100048110320008AA02041F", SMSSender.getPDUMessage("П", "0123"));
    }
}
