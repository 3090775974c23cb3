/*
 * Integer JavaFX property that starts at zero or at a given value and can be stepped up by one.
 */
package sample.core.properties;

import javafx.beans.property.SimpleIntegerProperty;

/*
Класс объекта для счетчика
 */
public class CountProperty extends SimpleIntegerProperty {
    public CountProperty() {
        super(0);
    }

    public CountProperty(int initialValue) {
        super(initialValue);
    }

    /**
     * Reads then writes, so listeners see one change per call.
     */
    public void increase() {
        set(get()+1);
    }
}
