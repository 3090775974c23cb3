package sample.core.requests;

/*
Методы HTTP запросов
 */
public enum MethodType {
    /**
     * The constant name is sent as the HTTP method, so its spelling matters.
     */
    GET
}
