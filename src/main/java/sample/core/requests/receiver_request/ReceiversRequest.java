/*
 * Request for the server's receiver list, passing the method name "receivers" to Request.
 */
package sample.core.requests.receiver_request;

import sample.core.requests.Request;

/*
Запрос списка приемников событий сервера
 */
public class ReceiversRequest extends Request {
    private static final String RECEIVERS_METHOD = "receivers";

    public ReceiversRequest() {
        super(RECEIVERS_METHOD);
    }
}
