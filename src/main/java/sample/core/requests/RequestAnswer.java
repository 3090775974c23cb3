/*
 * Wraps a server response body as text, fixed when constructed and read through getData.
 */
package sample.core.requests;

/*
Ответ сервера на запрос
 */
public class RequestAnswer {
    private String data;

    public RequestAnswer(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
