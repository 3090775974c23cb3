package sample.core.requests.exceptions;

/**
 * Класс исключения не правильного типа данных.
 */
public class IncorrectTypeException extends Exception {
    public IncorrectTypeException(String expectedType, String givenType) {
        // The message has the form "expected com.google.gson.JsonArray but was
        // com.google.gson.JsonPrimitive".
        super("expected " + expectedType + " but was " + givenType);
    }
}
