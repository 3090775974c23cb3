/*
 * Matches phone numbers to serial ports by dialling each number and watching which port reacts to
 * the incoming call. run() loads the numbers, polls the port list and hands the ports to an AT
 * check; its answer opens a channel selection, and the user's choice starts a separate dialling
 * thread that runs resolveAllPhone and then saveResolveResult. Every stage reports progress and
 * results to all registered IComPortResolveListener objects. Static helpers build and parse the
 * JSON settings file, look for the driver folder near the working directory, take a port index
 * from a port name and hash text with MD5. The resolver and its dialling thread share the listener
 * set and resolveCallThread, and interrupt() reaches both.
 */
package sample.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;

import jssc.SerialPort;
import jssc.SerialPortException;

import sample.core.intefaces.IChannelSelector;
import sample.core.intefaces.IComPortResolveListener;
import sample.core.intefaces.IComPortSource;
import sample.core.intefaces.IComPortsAnswerListener;
import sample.core.intefaces.IPhoneSource;
import sample.core.intefaces.ISelectChannelListener;
import sample.core.thread.ATCheckController;
import sample.core.thread.ComPortEventCountThread;
import sample.core.thread.caller.CallController;
import sample.io.FileSaver;
import sample.swing_ui.ManualResolveNOFX;
import sample.ui.manual_channels_setup.ManualResolve;
import sample.ui.select_channels_dialog.FXMLSelectChannelsController;

public class ComPortResolver extends Thread{
    //регулярное выражение для извлечения числового индекса com порта
    public static final String REGEXP="([0-9]+)$";
    /**
     * Read only by loadPhones and getComPorts; both are null after the no-argument constructor.
     */
    private IPhoneSource phoneSource;
    private IComPortSource comPortSource;

    public ComPortResolver(IPhoneSource phoneSource, IComPortSource comPortSource) {
        this.phoneSource=phoneSource;
        this.comPortSource=comPortSource;
        setName("ComPortResolver");
    }

    /**
     * Leaves both sources null: loadPhones then reports failure through its generic catch and
     * returns an empty array, and getComPorts treats every failed query as empty and reports that
     * no ports exist.
     */
    public ComPortResolver() {

    }

    // The dialling thread that run() hands the work to; interrupting the resolver interrupts it
    // too.
    private Thread resolveCallThread;

    /**
     * The resolver's own interrupt is raised first, then forwarded. resolveCallThread is set only
     * once channels have been chosen, so an earlier interrupt reaches only the resolver, whose
     * run() may already have returned after starting the AT check.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        if (resolveCallThread != null) {
            resolveCallThread.interrupt();
        }
    }

    /**
     * Must be set before saveResolveResult runs; with a null value the JSON builder throws, and
     * that is reported through onFailCreateSettingsFile.
     */
    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    private ServerInfo serverInfo;
    /**
     * A HashSet, so adding the same listener twice has no effect and the order of notifications is
     * not defined.
     */
    private Set<IComPortResolveListener> resolveListeners = new HashSet<>();
    /**
     * getComPorts queries the port source this many times, 50 ms apart, so polling takes about 2.5
     * s plus the time of each query.
     */
    private static final long PORT_REQUEST_REPEAT=50;
    //задержка между запросом портов
    private static final long COM_PORT_REQUEST_DELAY=50;
    //общее время времени ожидания обработки событий из порта
    private static final long COM_PORT_EVENTS_WAIT_TIME=180*250;
    private static final long COM_PORT_EVENTS_SHORT_WAIT_TIME=72*250;
    /**
     * Pause of 6 s after each dialled number before the next call is placed.
     */
    private static final long AFTER_CALL_DELAY=6000;

    public void addListener(IComPortResolveListener resolveListener){
        resolveListeners.add(resolveListener);
    }

    public void clearListeners(){
        resolveListeners.clear();
    }

    public void removeListener(IComPortResolveListener resolveListener){
        resolveListeners.remove(resolveListener);
    }

    /**
     * Any exception ends in an empty array after onFailLoadChannels, so callers such as run()
     * detect failure by a length of 0; an IOException also prints its stack trace.
     */
    public Phone[] loadPhones(){
        resolveListeners.forEach(IComPortResolveListener::onStartLoadingPhones);
        try {
            Phone[] phones = phoneSource.getPhones();
            resolveListeners.forEach(resolveListener->resolveListener.onSuccessLoadPhones(phones));
            return phones;
        } catch (IOException e) {
            e.printStackTrace();
            resolveListeners.forEach(resolveListener->resolveListener.onFailLoadChannels(e.toString()));
        }catch (Exception e){
            resolveListeners.forEach(resolveListener->resolveListener.onFailLoadChannels(e.toString()));
        }
        return new Phone[0];
    }

    /**
     * Merges the results of all queries by port name, so a port seen in any single query is kept.
     * Example: query 1 returns COM3, query 2 returns COM3 and COM4; the map then holds COM3 from
     * query 1 and COM4.
     */
    public ComPort[] getComPorts() {
        resolveListeners.forEach(IComPortResolveListener::onStartGetComPorts);
        HashMap<String,ComPort> comPortHashMap = new HashMap<>();

        for (int i = 0; i < PORT_REQUEST_REPEAT; i++) {
            ComPort[] comPorts = new ComPort[0];
            try {
                // A failing query leaves the empty array, so that round simply adds nothing.
                comPorts = comPortSource.getComPorts();
            } catch (Exception e) {
            }
            for (ComPort comPort : comPorts) {
                // The first ComPort object seen for a name is the one kept.
                if (!comPortHashMap.containsKey(comPort.getName()))
                    comPortHashMap.put(comPort.getName(),comPort);
            }
            try {
                Thread.sleep(COM_PORT_REQUEST_DELAY);
            } catch (InterruptedException e) {
            }
        }
        // Order follows HashMap iteration, not the order the source reported.
        ComPort[] comPorts = comPortHashMap.values().toArray(new ComPort[comPortHashMap.size()]);
        if (comPortHashMap.isEmpty()){
            resolveListeners.forEach(resolveListener->resolveListener.onFailGetComPorts("отсутствуют доступные COM-порты"));
        }else {
            resolveListeners.forEach(resolveListener->resolveListener.onSuccessGetComPorts(comPorts));
        }
        return comPorts;
    }

    /**
     * Wraps resolveFirstPhone with listener events. onDefineCallPort fires only when a port was
     * found; no failure event is sent here, so the caller checks isResolvedCallComPort.
     */
    private ResolveResult getCallComPort(String[] phoneNumbers, ComPort[] availableComPorts){
        resolveListeners.forEach(IComPortResolveListener::onStartDefineCallPort);
        ResolveResult resolveResult = resolveFirstPhone(phoneNumbers, availableComPorts);
        ComPort callComPort = resolveResult.getCallComPort();
        String callComPortPhone = resolveResult.getCallPortPhoneNumber();
        if (callComPort != null){
            resolveListeners.forEach(resolveListener->resolveListener.onDefineCallPort(callComPort, callComPortPhone));
        }
        return resolveResult;
    }

    /**
     * Builds a controller for the port and runs its init; a SerialPortException from init goes to
     * the caller.
     */
    public void setUpComPort(ComPort comPort) throws SerialPortException {
        SerialPortController serialPortController = new SerialPortController(comPort);
        serialPortController.init();
    }

    /**
     * First fixes a call port through getCallComPort, which also records the first phone it
     * matched, then dials every phone not yet in the result. The pool starts with every available
     * port, and each port matched to a phone is removed from it, so later phones are matched only
     * against ports still free. Example: four phones, the first matched in resolveFirstPhone; each
     * of the other three then takes up to 45 s of listening plus 6 s of pause.
     */
    private ResolveResult resolveAllPhone(String[] phoneNumbers, ComPort[] availableComPorts){
        Map<String, ComPort> portMap = new HashMap<>();
        Arrays.stream(availableComPorts).forEach(availableComPort -> {
            portMap.put(availableComPort.getName(), availableComPort);
        });
        ResolveResult resolveResult = getCallComPort(phoneNumbers, availableComPorts);
        // Without a call port nothing else is dialled and the result holds only what
        // resolveFirstPhone found.
        if (!resolveResult.isResolvedCallComPort()){
            return resolveResult;
        }
        ComPort callComPort = resolveResult.getCallComPort();

        for (String phone : phoneNumbers){
            if (!resolveResult.phoneAlreadyDefined(phone)){
                // If resolvePhone was interrupted it returns null and sets the flag again, so the
                // phone is recorded as unresolved and the sleep below throws at once, ending the
                // loop.
                ComPort comPort = resolvePhone(phone, portMap.values().toArray(new ComPort[portMap.size()]), callComPort);
                if (comPort!=null){
                    // Only a name still in the pool is removed; the phone is recorded either way.
                    if (portMap.containsKey(comPort.getName())){
                        portMap.remove(comPort.getName());
                        if (callComPort==null)
                            callComPort=comPort;
                    }
                    resolveResult.addResolvedPhone(phone, comPort);
                }else {
                    resolveResult.addUnresolvedPhone(phone);
                }
                try {
                    Thread.sleep(AFTER_CALL_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // an interrupted run dials no further numbers
                    Thread.currentThread().interrupt();
                    return resolveResult;
                }
            }
        }
        return resolveResult;
    }

    /**
     * Tries each port as the dialler and, for each, every phone in turn: it dials, starts an
     * event-counting thread over all available ports, listens for 9000 ms, then stops both. The
     * first attempt where any port reacted ends the search, and that reacting port becomes both
     * the phone's port and the call port. Example: 3 ports and 2 phones with no reaction give 6
     * attempts of about 15 s each, roughly 90 s.
     */
    public ResolveResult resolveFirstPhone(String[] phoneNumbers, ComPort[] availableComPorts){
        ResolveResult resolveResult = new ResolveResult();
        for (ComPort callComPort : availableComPorts){
            for (String phoneNumber : phoneNumbers) {
                // The phone thread below watches every available port, including the one placing
                // the call.
                CallController callController = new CallController(phoneNumber, new SerialPortController(callComPort), 5000, null);
                callController.startCall();
                ComPortEventCountThread phoneThread = new ComPortEventCountThread(availableComPorts, phoneNumber, callComPort);
                phoneThread.setName("phoneThread:" + phoneNumber);
                phoneThread.start();
                try {
                    Thread.sleep(COM_PORT_EVENTS_WAIT_TIME/5);
                } catch (InterruptedException e) {
                    phoneThread.stopThread();
                    callController.interruptCall();
                    // An interrupt returns the result gathered so far without re-setting the flag;
                    // the caller sees no call port and stops.
                    return resolveResult;
                }
                // Both the counting thread and the call are stopped before the outcome is read.
                phoneThread.stopThread();
                phoneThread.interrupt();
                callController.interruptCall();
                System.out.println(phoneThread.getEventCountList());
                SerialPort port = phoneThread.getPort();
                if (port != null) {
                    // A new ComPort built from the port name, not the object from
                    // availableComPorts, so later code compares ports by name.
                    ComPort comPort = new ComPort(port.getPortName());
                    resolveResult.addResolvedPhone(phoneNumber, comPort);
                    resolveResult.setCallComPort(comPort);
                    resolveResult.setCallPortPhoneNumber(phoneNumber);
                    return resolveResult;
                }else {
                    // Pause before the next attempt so the previous call can end.
                    try {
                        Thread.sleep(AFTER_CALL_DELAY);
                    } catch (InterruptedException e) {
                        callController.interruptCall();
                        return resolveResult;
                    }
                }
            }
        }
        return resolveResult;
    }

    /*
    * resolveListener.onStartResolvePhone(phoneNumber);
    * resolveListener.onSuccessResolvePhone(phoneNumber, resolvedPort);
    * resolveListener.onFailResolvePhone(phoneNumber, cause);*/
    public ComPort resolvePhone(String phoneNumber, ComPort[] availableComPorts, ComPort callPort){
        // Dials from callPort or, when it is null, from the first available port; with no ports at
        // all no call is placed but the counting thread still runs. A hit is checked halfway
        // through the 45 s window and returns at once; otherwise the second half is awaited and
        // checked again. The finally block ends the call on every exit path, including the early
        // success and the interrupt.
        resolveListeners.forEach(resolveListener->resolveListener.onStartResolvePhone(phoneNumber));
        CallController callController=null;
        ComPortEventCountThread comPortEventCountThread=null;
        try {
            if(callPort==null){
                callPort = Arrays.stream(availableComPorts).findFirst().orElse(null);
            }
            if (callPort!=null){
                SerialPortController serialPortController = new SerialPortController(callPort);
                callController = new CallController(phoneNumber, serialPortController, 5000, null);
                callController.startCall();
            }

            comPortEventCountThread = new ComPortEventCountThread(availableComPorts, phoneNumber, callPort);
            comPortEventCountThread.start();

            // First half of the window; a port that reacted early ends the wait here.
            Thread.sleep(COM_PORT_EVENTS_WAIT_TIME/2);
            String eventCountList = comPortEventCountThread.getEventCountList();
            SerialPort port = comPortEventCountThread.getPort();
            System.out.println("Счетчик событий: "+eventCountList);
            if (port != null) {
                ComPort comPort = new ComPort(port.getPortName());
                resolveListeners.forEach(resolveListener->resolveListener.onSuccessResolvePhone(phoneNumber, comPort));
                comPortEventCountThread.stopThread();
                comPortEventCountThread.interrupt();
                return comPort;
            }
            // Second half; the counting thread keeps running until this check.
            Thread.sleep(COM_PORT_EVENTS_WAIT_TIME/2);

            port = comPortEventCountThread.getPort();
            comPortEventCountThread.stopThread();
            comPortEventCountThread.interrupt();
            if (port != null) {
                ComPort comPort = new ComPort(port.getPortName());
                resolveListeners.forEach(resolveListener->resolveListener.onSuccessResolvePhone(phoneNumber, comPort));
                return comPort;
            }
            resolveListeners.forEach(resolveListener->resolveListener.onFailResolvePhone(phoneNumber, "Ни один порт не отвечает на звонок"));

            return null;
        } catch (InterruptedException e) {
            resolveListeners.forEach(resolveListener->resolveListener.onFailResolvePhone(phoneNumber, "Опрос порта прерван"));
            // The counting thread may still be null if the interrupt came before it was created.
            if (comPortEventCountThread!=null){
                comPortEventCountThread.stopThread();
            }
            if (callController!=null){
                callController.interruptCall();
            }
            // the caller sees the interrupt too, once the ports are closed: a set interrupt would
            // stop their closing
            Thread.currentThread().interrupt();
            return null;
        }finally {
            // Runs after every return and catch, so the call is always ended; on the interrupt
            // path interruptCall runs twice.
            if (callController!=null){
                callController.interruptCall();
            }
        }
    }

    /**
     * A folder matches only if it has exactly this name and directly contains a regular file with
     * the jar name.
     */
    private static final String DRIVER_FOLDER_NAME="JupiterGSM4ModemDriver";
    private static final String DRIVER_JAR_NAME="JupiterGSM4ModemDriver.jar";
    /*Ищем папку драйвера
    * */
    private static boolean isDriverFolder(File file){
        // listFiles returns null on an I/O error or for a non-directory, and such a folder is
        // rejected before the stream reads it a second time.
        return (file!=null)&&(file.exists())&&(file.isDirectory())&&file.getName().equals(DRIVER_FOLDER_NAME)&&(file.listFiles()!=null)&&Arrays.stream(file.listFiles())
                .filter(cFile->!cFile.isDirectory())
                .map(File::getName).anyMatch(name->name.equals(DRIVER_JAR_NAME));
    }

    /**
     * Search order, first match wins: the working folder itself, its parent, the parent's children
     * (siblings of the working folder), the working folder's children, and finally a fixed
     * subfolder holding the driver folder. Example: working in /opt/app/bin with the driver folder
     * at /opt/app holds a sibling and is found at the third step. Returns null if no step matches.
     */
    public static File findDriverFolder(){
        File currentFolder = getCurrentFolder();
        if (isDriverFolder(currentFolder))
            return currentFolder;
        File parentFile = currentFolder.getParentFile();
        if (isDriverFolder(parentFile)){
            return parentFile;
        }
        // At a filesystem root the parent is null; isDriverFolder already rejected null and this
        // loop is skipped.
        if (parentFile!=null&&parentFile.listFiles()!=null){
            for (File file: parentFile.listFiles()){
                if (isDriverFolder(file)){
                    return file;
                }
            }
        }

        File[] listFiles = currentFolder.listFiles();
        if (listFiles!=null){
            for (File file: listFiles){
                if (isDriverFolder(file)){
                    return file;
                }
            }
        }
        File jupiterGSM4ModemFolder = new File(currentFolder, "jupiterGSM4Modem");
        if (jupiterGSM4ModemFolder.exists()&&jupiterGSM4ModemFolder.isDirectory()){
            File jupiterGSM4ModemDriverFolder = new File(jupiterGSM4ModemFolder, DRIVER_FOLDER_NAME);
            if (isDriverFolder(jupiterGSM4ModemDriverFolder))
                return jupiterGSM4ModemDriverFolder;
        }
        return null;
    }

    /**
     * An empty relative path resolves against the JVM working directory, so this is the folder the
     * program was started from.
     */
    public static File getCurrentFolder(){
        return new File(new File("").getAbsolutePath());
    }

    public static String getSettingsFileName(){
        return SETTINGS_JSON;
    }
    /**
     * The same keys are used by the JSON writers and by parseJsonAsServerInfo, so a saved file can
     * be read back for its server address and port.
     */
    private static final String SERVER_KEY="server";
    private static final String PORTS_KEY="ports";
    private static final String ADDRESS_KEY="address";
    private static final String PORT_KEY="port";
    private static final String ALT_PORT_KEY="alt_port";
    private static final String PHONE_KEY="phone";
    private static final String TYPE_KEY="type";
    private static final String CCID_KEY="ccid";
    //имена файлов настроек
    private static final String SETTINGS_TXT="settings.txt";
    private static final String SETTINGS_JSON="settings.json";

    /**
     * Output shape: an object with "server" holding address, port and alt_port, and "ports"
     * holding one entry per row with phone, port name, ccid and type "COM". alt_port receives the
     * same server port value as port. Every row must have a port, since its name is read directly.
     */
    public static String getResultAsJsonConfig(ManualResolveNOFX[] manualResolves, ServerInfo serverInfo){
        JsonObject jsonObject = new JsonObject();

        JsonObject serverInfoJsonObject = new JsonObject();
        serverInfoJsonObject.addProperty(ADDRESS_KEY, serverInfo.getServerAddress());
        serverInfoJsonObject.addProperty(PORT_KEY, serverInfo.getServerPort());
        serverInfoJsonObject.addProperty(ALT_PORT_KEY, serverInfo.getServerPort());
        jsonObject.add(SERVER_KEY, serverInfoJsonObject);

        JsonArray portsJsonArray = new JsonArray();
        Arrays.stream(manualResolves).forEach(manualResolve -> {
            JsonObject phoneJsonObject = new JsonObject();
            phoneJsonObject.addProperty(PHONE_KEY, manualResolve.getPhone());
            phoneJsonObject.addProperty(PORT_KEY, manualResolve.getComPort().getName());
            phoneJsonObject.addProperty(CCID_KEY, manualResolve.getCcidProperty());
            phoneJsonObject.addProperty(TYPE_KEY, "COM");
            portsJsonArray.add(phoneJsonObject);
        });
        jsonObject.add(PORTS_KEY, portsJsonArray);
        return jsonObject.toString();
    }

    /**
     * Same layout for the FX rows; the two overloads must stay in step so both screens write
     * identical files.
     */
    public static String getResultAsJsonConfig(ManualResolve[] manualResolves, ServerInfo serverInfo){
        JsonObject jsonObject = new JsonObject();

        JsonObject serverInfoJsonObject = new JsonObject();
        serverInfoJsonObject.addProperty(ADDRESS_KEY, serverInfo.getServerAddress());
        serverInfoJsonObject.addProperty(PORT_KEY, serverInfo.getServerPort());
        serverInfoJsonObject.addProperty(ALT_PORT_KEY, serverInfo.getServerPort());
        jsonObject.add(SERVER_KEY, serverInfoJsonObject);

        JsonArray portsJsonArray = new JsonArray();
        Arrays.stream(manualResolves).forEach(manualResolve -> {
            JsonObject phoneJsonObject = new JsonObject();
            phoneJsonObject.addProperty(PHONE_KEY, manualResolve.getPhone());
            phoneJsonObject.addProperty(PORT_KEY, manualResolve.getComPort().getName());
            phoneJsonObject.addProperty(CCID_KEY, manualResolve.getCcidProperty());
            phoneJsonObject.addProperty(TYPE_KEY, "COM");
            portsJsonArray.add(phoneJsonObject);
        });
        jsonObject.add(PORTS_KEY, portsJsonArray);
        return jsonObject.toString();
    }

    /**
     * Takes the trailing digits of the name: "COM12" gives 12, "/dev/ttyUSB3" gives 3. Without
     * trailing digits it strips "com" in any case and parses the rest, so "COMx" leaves "x" and
     * parseInt throws NumberFormatException.
     */
    public static int getComPortValue(String comPortName){
        Pattern pattern = Pattern.compile(REGEXP);
        Matcher matcher = pattern.matcher(comPortName);
        String indexText;
        if (matcher.find()){
            indexText = matcher.group(1);
        }else {
            indexText = comPortName.toLowerCase().replace("com", "");
        }
        return Integer.parseInt(indexText);
    }

    public static ServerInfo parseJsonAsServerInfo(String jsonObject){
        // Malformed text makes the Gson parser throw, and a JSON value that is not an object makes
        // getAsJsonObject throw IllegalStateException.
        return parseJsonAsServerInfo(new JsonParser().parse(jsonObject).getAsJsonObject());
    }

    public static ServerInfo parseJsonAsServerInfo(JsonObject jsonObject){
        // A file without a server section yields null, and callers must handle that.
        if (!jsonObject.has(SERVER_KEY))
            return null;
        JsonObject serverInfoJsonObject = jsonObject.get(SERVER_KEY).getAsJsonObject();
        // Only address and port are read; a missing key makes get return null and the call on it
        // throws.
        String address = serverInfoJsonObject.get(ADDRESS_KEY).getAsString();
        int port = serverInfoJsonObject.get(PORT_KEY).getAsInt();
        return new ServerInfo(address, port);
    }

    /*
        получить результат в виде Json
     * */
    public static String getResultAsJsonConfig(ResolveResult resolveResult, ServerInfo serverInfo){
        // Only resolved phones are written, so unresolved numbers leave no entry; this form has no
        // alt_port and no ccid.
        JsonObject jsonObject = new JsonObject();

        JsonObject serverInfoJsonObject = new JsonObject();
        serverInfoJsonObject.addProperty(ADDRESS_KEY, serverInfo.getServerAddress());
        serverInfoJsonObject.addProperty(PORT_KEY, serverInfo.getServerPort());
        jsonObject.add(SERVER_KEY, serverInfoJsonObject);

        Map<String, ComPort> resolvedPhones = resolveResult.getResolvedPhones();
        JsonArray portsJsonArray = new JsonArray();
        resolvedPhones.forEach((key, value) -> {
            JsonObject phoneJsonObject = new JsonObject();
            phoneJsonObject.addProperty(PHONE_KEY,key);
            phoneJsonObject.addProperty(PORT_KEY, value.getName());
            phoneJsonObject.addProperty(TYPE_KEY, "COM");
            portsJsonArray.add(phoneJsonObject);
        });
        jsonObject.add(PORTS_KEY, portsJsonArray);
        return jsonObject.toString();
    }

    /*
        Сохраняет файл настроек в папку драйвера JupiterGSM4ModemDriver, если она найдена
     * */
    public void saveResolveResult(ResolveResult resolveResult){
        // Saves to the driver folder if findDriverFolder finds one; otherwise the user picks a
        // folder. Any failure, including an interrupted wait for the dialog, ends in
        // onFailCreateSettingsFile.
        try {
            File currentFolder = getCurrentFolder();
            File driverFolder = findDriverFolder();
            // A one-element array lets the dialog lambda assign the chosen folder, which a plain
            // local variable could not.
            File[] saveFolder=new File[1];
            if (driverFolder!=null){
                saveFolder[0]=driverFolder;

            }else {
                Runnable chooseFolder = ()->{
                    DirectoryChooser chooser = new DirectoryChooser();
                    chooser.setTitle("Выберите место сохранения файла настроек");
                    if (currentFolder.exists()){
                        chooser.setInitialDirectory(currentFolder);
                    }
                    // The chooser runs on the FX thread; the save below waits for this choice.
                    saveFolder[0] = chooser.showDialog(null);
                    // A cancelled dialog or a non-folder choice falls back to the working folder.
                    if (saveFolder[0]==null||!saveFolder[0].exists()||!saveFolder[0].isDirectory()){
                        saveFolder[0]=currentFolder;
                    }
                };
                // On the FX thread the dialog runs directly; from any other thread it is queued
                // with runLater and get() blocks until the user closes it.
                if (Platform.isFxApplicationThread()){
                    chooseFolder.run();
                }else {
                    FutureTask<Void> chooseFolderTask = new FutureTask<>(chooseFolder, null);
                    Platform.runLater(chooseFolderTask);
                    chooseFolderTask.get();
                }
            }
            String jsonConfig = ComPortResolver.getResultAsJsonConfig(resolveResult, serverInfo);
            //сохраняем файл в двух папках - в выбранной (или папке драйвера) и в текущей
            boolean saveResult = FileSaver.saveToFileWithConfirm(saveFolder[0].getAbsolutePath(), getSettingsFileName(), jsonConfig);
            // The result of this second write is ignored; only the first decides which event is
            // sent.
            FileSaver.saveToFileWithConfirm(getCurrentFolder().getAbsolutePath(), getSettingsFileName(), jsonConfig);
            // The path reported to listeners is the copy in the working folder, even when the
            // first copy went to the driver folder.
            File settingsFile = new File(currentFolder.getAbsolutePath(), getSettingsFileName());
            if (saveResult){
                resolveListeners.forEach(resolveListener->resolveListener.onCreateSettingsFile(settingsFile.getAbsolutePath()));
            }else {
                resolveListeners.forEach(resolveListener->resolveListener.onFailCreateSettingsFile("Ошибка сохранения"));
            }
        }catch (Exception e){
            resolveListeners.forEach(resolveListener->resolveListener.onFailCreateSettingsFile(e.toString()));
        }
    }

    /**
     * Loads phones and ports, reporting an error through onResult if either is empty, then starts
     * the AT check and returns. Everything after that runs in callbacks on whatever thread invokes
     * them, so this thread usually ends before any phone is resolved.
     */
    @Override
    public void run() {
        //начинаем подключение
        resolveListeners.forEach(IComPortResolveListener::onStart);
        Phone[] phones = loadPhones();
        if (phones.length==0) {
            resolveListeners.forEach(resolveListener -> resolveListener.onResult("Ошибка: отсутствуют номера телефонов", null));
            return;
        }
        // The phone values are what the selector offers, and the chosen ones come back as the
        // numbers to dial.
        String[] phonesValues = Arrays.stream(phones).map(Phone::getValue).toArray(String[]::new);
        ComPort[] comPorts = getComPorts();
        if (comPorts.length==0){
            resolveListeners.forEach(resolveListener->resolveListener.onResult("Ошибка: отсутствуют COM-порты", null));
            return;
        }

        // Called with the ports that answered the AT check; an empty answer ends the run with an
        // error.
        IComPortsAnswerListener comPortsAnswerListener = activeComPorts -> {
            if (activeComPorts.length==0){
                resolveListeners.forEach(resolveListener->resolveListener.onResult("Ошибка: отсутствуют активные COM-порты", null));
                return;
            }
            resolveListeners.forEach(resolveListener->resolveListener.onDefineActiveComPorts(activeComPorts));
            IChannelSelector selector = new FXMLSelectChannelsController();
            ISelectChannelListener listener = channels -> {
                if (channels.length==0){
                    resolveListeners.forEach(resolveListener->resolveListener.onResult("Ошибка: не выбраны каналы модема.", null));
                    return;
                }
                // Dialling runs on its own thread, so the selector's callback returns at once
                // instead of waiting minutes for every call.
                Thread thread = new Thread(() -> {
                    resolveListeners.forEach(resolveListener -> resolveListener.onSelectActiveChannels(channels));
                    ResolveResult resolveResult = resolveAllPhone(channels, activeComPorts);
                    if (!resolveResult.isResolvedCallComPort()){
                        resolveListeners.forEach(resolveListener->resolveListener.onResult("Ошибка: не удалось определить порт для дозвона\n. Проверьте состояние модема.", resolveResult));
                        return;
                    }
                    resolveListeners.forEach(resolveListener->resolveListener.onResult(resolveResult.getInfo(), resolveResult));
                    // The settings file is saved only when a call port was found; a partial result
                    // with unresolved phones is still saved, unless the run was interrupted.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    saveResolveResult(resolveResult);
                });
                thread.setName("resolve call channel");
                // Stored before start so interrupt() can reach the thread from the moment it runs.
                resolveCallThread = thread;
                thread.start();
            };
            selector.select(listener, phonesValues);
        };
        ATCheckController atCheckController = new ATCheckController(comPorts,comPortsAnswerListener);
        atCheckController.start();
    }

    //MD5-хеш строки в шестнадцатеричном виде
    public static String MD5(String string) {
        // Each byte becomes exactly two hex digits: (b & 0xFF) | 0x100 always has three hex digits
        // and the first is dropped, so byte 0x0A gives "10a" and then "0a". getBytes uses the
        // platform default charset, so the same text can hash differently on different systems.
        // Every Java platform must provide MD5, so the null return is only reached if that lookup
        // fails.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(string.getBytes());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }
}
