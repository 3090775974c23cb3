package sample.core.requests.exceptions;

/**
 * Класс исключения ошибки авторизации.
 */
public class AuthException extends Exception {

    public AuthException() {
        // Thrown by AnswerParser when the server error description reports an unauthorized user.
        super("ПОльзователь не авторизован");
    }
}
