/*
 * Observable text log in which each entry is prefixed with the current time and a tab, and entries
 * are joined by newlines, so listeners always receive the whole text after each change.
 */
package sample.core.properties;

import java.util.Calendar;

import javafx.beans.property.SimpleStringProperty;

public class LogProperty extends SimpleStringProperty {
    public LogProperty() {
        super("");
    }

    public void addExceptionLog(String reason) {
        addLog("Ошибка "+reason);
    }

    public void addExceptionLog(Exception e) {
        addExceptionLog(e.toString());
    }

    public void addLog(String logText) {
        String time = Calendar.getInstance().getTime().toString();
        String oldValue = getValue();
        String newValue;
        // The first entry gets no leading newline, so the text never starts with a blank line.
        if (oldValue.isEmpty()) {
            newValue = time + ":\t" + logText;
        } else {
            newValue = oldValue + '\n' + time + ":\t" + logText;
        }
        setValue(newValue);
    }

    public void clear() {
        setValue("");
    }
}
