package sample.core.requests.params;

/**
 * Класс для лонг параметра в запросе.
 */
public class LongParam extends Param<Long> {
    /**
     * Holds a Long. A null value makes toString return an empty string.
     */
    public LongParam(String key) {
        super(key);
    }

    public LongParam(String key, Long value) {
        super(key, value);
    }
}
