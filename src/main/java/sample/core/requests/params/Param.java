/*
 * Key-value pair for a request query; the value may stay null and be set later.
 */
package sample.core.requests.params;

public class Param<T> {

    protected String key;
    protected T value;

    public Param(String key) {
        this.key = key;
    }

    public Param(String key, T value) {
        this(key);
        this.value = value;
    }

    protected String getEqualValue() {
        return key + "=" + value;
    }

    public T getValue() {
        return this.value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Formats as key=value only when the key is non-empty and a value is set, otherwise as
        // empty text; a null key throws a NullPointerException.
        if (key.length() > 0 && value != null) {
            return getEqualValue();
        }
        return "";
    }

    /**
     * Получить ключ.
     * @return тек ключ
     */
    public String getKey() {
        return key;
    }
}
