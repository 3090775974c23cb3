/*
 * Shared base for the window tests. The first test class to run start() launches the two programs
 * from stubs/ once per JVM and sends the output of both into bankLines. It waits until both are
 * ready, records each modem's phone and port in modemPorts, and starts the JavaFX toolkit.
 * Subclasses drive windows through fx, fxRun, stage, waitStage and node, which move work onto the
 * JavaFX thread and block until it returns. closeWindows runs after every test so that the next
 * test starts with no windows open and no ports held. The /proc helpers read this process's open
 * descriptors, so they work only on Linux.
 */
package sample;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.After;
import org.junit.BeforeClass;

import sample.core.ComPortResolver;

/**
 * Base of the window tests: starts the stand-ins from stubs/ as the README does (once for all
 * tests) and the JavaFX toolkit, closes the windows after each test, and gives waits and look-ups.
 */
public class Stands {
    /**
     * The server program gets these credentials at start-up, and the tests type the same values
     * where a window asks for a login.
     */
    public static final String LOGIN = "admin";
    public static final String PASSWORD = "admin";
    /**
     * Both programs get these two modem numbers, and tests refer to them by index, so their order
     * matters.
     */
    public static final String[] PHONES = {"89000000001", "89000000002"};
    public static final String OPERATOR = "TestNet";

    /** The modem bank's lines: which number is on which port, calls to outside phones, SMS. */
    public static final List<String> bankLines = new CopyOnWriteArrayList<>();
    /** Phone number of each modem to its port. */
    public static final Map<String, String> modemPorts = new ConcurrentHashMap<>();

    private static boolean started = false;

    @BeforeClass
    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        // Script paths resolve against the basedir property, or against the working directory when
        // it is unset.
        File root = new File(System.getProperty("basedir", "."));
        Process server = launch(root, bankLines, "java", "stubs/MonitoringServer.java", LOGIN, PASSWORD,
                String.join(",", PHONES), "true", "7101,7102");
        Process bank = launch(root, bankLines, "python3", "stubs/modem_bank.py", "--operator", OPERATOR, PHONES[0], PHONES[1]);
        // No test stops the child processes, so this hook ends them when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            bank.destroy();
            server.destroy();
        }));
        // Both processes append to the same list, so the wait needs two lines starting with
        // "ready", one from each. After 60 seconds it fails with an AssertionError.
        waitFor(() -> bankLines.stream().filter(line -> line.startsWith("ready")).count() == 2, 60000);
        // A line of the form "modem <phone>: <port>" maps group 1 to group 2. The list is scanned
        // only once, so only lines that arrived before both ready lines are recorded.
        Pattern modemLine = Pattern.compile("modem (\\S+): (\\S+)");
        for (String line : bankLines) {
            Matcher matcher = modemLine.matcher(line);
            if (matcher.matches()) modemPorts.put(matcher.group(1), matcher.group(2));
        }
        // the settings file goes to a driver folder beside the working folder, so no chooser opens
        File driverFolder = new File("JupiterGSM4ModemDriver");
        // mkdirs and createNewFile leave an existing folder or jar as it is, so repeated runs do
        // not fail here.
        driverFolder.mkdirs();
        new File(driverFolder, "JupiterGSM4ModemDriver.jar").createNewFile();
        // closeWindows hides every window after each test, and without this line that would shut
        // the toolkit down, so later tests could not open windows.
        Platform.setImplicitExit(false);
        // Calling Platform.startup a second time throws, and the started flag prevents a second
        // call.
        Platform.startup(() -> {
        });
    }

    /**
     * Starts the command in root with stderr merged into stdout. A daemon thread then echoes each
     * output line to the console, prefixed with command[1], and adds the line to lines until the
     * stream ends or fails.
     */
    private static Process launch(File root, List<String> lines, String... command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command).directory(root).redirectErrorStream(true);
        // Python then writes its output as UTF-8, the charset the reader decodes with, so Cyrillic
        // text such as SMS bodies arrives intact.
        builder.environment().put("PYTHONIOENCODING", "utf-8");
        Process process = builder.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    System.out.println("[" + command[1] + "] " + line);
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        // As a daemon, a reader still blocked on a running process does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        return process;
    }

    /**
     * Polls every 100 ms. A condition that is already true returns at once without sleeping. If
     * the condition is still false once timeoutMs has passed, it throws an AssertionError.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(100);
        }
    }

    /** Runs on the JavaFX thread and waits for the result. */
    public static <T> T fx(Callable<T> callable) throws Exception {
        // Must not be called on the JavaFX thread, because runLater would queue the task behind
        // the caller and task.get() would then wait forever. An exception from the callable comes
        // back wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get();
    }

    public static void fxRun(Runnable runnable) throws Exception {
        fx(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Reads the open windows on the FX thread and returns the first Stage whose title matches
     * exactly, or null if there is none.
     */
    public static Stage stage(String title) throws Exception {
        return fx(() -> javafx.stage.Window.getWindows().stream()
                .filter(window -> window instanceof Stage && title.equals(((Stage) window).getTitle()))
                .map(window -> (Stage) window)
                .findFirst().orElse(null));
    }

    /**
     * Polls for up to 20 seconds, counting a failed lookup as not found, then looks once more and
     * returns that result.
     */
    public static Stage waitStage(String title) throws Exception {
        waitFor(() -> {
            try {
                return stage(title) != null;
            } catch (Exception e) {
                return false;
            }
        }, 20000);
        return stage(title);
    }

    /**
     * Looks a node up by its id in the stage's scene and returns null if the id is missing.
     * Because of the unchecked cast, a wrong type fails only where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(Stage stage, String id) throws Exception {
        return fx(() -> (T) stage.getScene().lookup("#" + id));
    }

    /** Title and header of each open alert. */
    public static List<String> alerts() throws Exception {
        // A window counts as an alert when its scene root is a DialogPane. Each entry is the
        // title, a space and the header text, so a dialog with no header ends in "null".
        return fx(() -> javafx.stage.Window.getWindows().stream()
                .filter(window -> window.getScene() != null && window.getScene().getRoot() instanceof DialogPane)
                .map(window -> ((Stage) window).getTitle() + " " + ((DialogPane) window.getScene().getRoot()).getHeaderText())
                .collect(java.util.stream.Collectors.toList()));
    }

    /** Closes every window as a user would, so the windows release their ports. */
    @After
    public void closeWindows() throws Exception {
        // The list is copied first because hiding a window removes it from getWindows while the
        // stream is running. The close request runs each window's close handlers as a user's click
        // would, and hide() then closes the window even if a handler consumed the request.
        fxRun(() -> javafx.stage.Window.getWindows().stream().toList().forEach(window -> {
            Event.fireEvent(window, new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));
            window.hide();
        }));
        // invokeAndWait makes the next test wait until every Swing window has been disposed on the
        // event thread.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    public static File settingsFile() {
        return new File(ComPortResolver.getSettingsFileName());
    }

    public static File driverSettingsFile() {
        return new File(ComPortResolver.findDriverFolder(), ComPortResolver.getSettingsFileName());
    }

    /** What the files this program holds open point at. */
    public static List<String> openFiles() {
        // Each entry in /proc/self/fd is a link to what that descriptor holds, such as a device
        // path or "socket:[inode]". A descriptor that closes between listing and reading gives an
        // empty string.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.map(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString();
                } catch (IOException e) {
                    return "";
                }
            }).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** How many times this program holds the port open. */
    public static long openPortCount(String port) {
        try {
            // toRealPath follows links, so a port given as a link compares equal to the device
            // path that descriptors show. A port path that does not exist throws an
            // UncheckedIOException.
            String device = Paths.get(port).toRealPath().toString();
            return openFiles().stream().filter(device::equals).count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
