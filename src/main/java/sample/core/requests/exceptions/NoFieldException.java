package sample.core.requests.exceptions;

/**
 * Класс исключения отсутствия ключа в структуре данных.
 */
public class NoFieldException extends Exception {
    public NoFieldException(String key) {
        // For example, "no field with key: result" names the absent key.
        super("no field with key: " + key);
    }
}
