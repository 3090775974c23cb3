/*
 * Keeps one shared, duplicate-free set of command strings, reached through getInstance, that
 * callers add to and read back as an array.
 */
package sample.core;

import java.util.HashSet;
import java.util.Set;

public class CommandsHistory {
    private Set<String> commandsHistorySet = new HashSet<>();

    private static CommandsHistory ourInstance = new CommandsHistory();

    public static CommandsHistory getInstance() {
        return ourInstance;
    }

    private CommandsHistory() {

    }

    public void add(String command) {
        commandsHistorySet.add(command);
    }


    /**
     * The array's order follows HashSet iteration, not the order of adding.
     */
    public String[] getCommands() {
        return commandsHistorySet.toArray(new String[commandsHistorySet.size()]);
    }
}
