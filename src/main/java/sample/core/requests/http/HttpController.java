/*
 * Sends one HTTP request with Basic authorization to the URL given at construction and returns the
 * body decoded as UTF-8. Statuses below 400 read the normal stream and others the error stream, so
 * the server's error text comes back as an answer rather than being thrown.
 */
package sample.core.requests.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import sample.core.requests.MethodType;
import sample.core.requests.RequestAnswer;

/*
Выполнение HTTP запроса с базовой авторизацией
 */
public class HttpController {
    private static final int TIMEOUT = 12000;

    private RequestURL requestURL;

    public HttpController(RequestURL requestURL) {
        this.requestURL = requestURL;
    }

    public RequestAnswer request(MethodType methodType, String login, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(requestURL.toString()).openConnection();
        connection.setRequestMethod(methodType.name());
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // Credentials are the login and password joined by a colon, encoded as UTF-8 and then as
        // Base64.
        String credentials = login + ":" + password;
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        try {
            // тело ответа с ошибкой сервер отдает через поток ошибок
            InputStream inputStream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            // An error status without a body gives a null stream, which is reported as an
            // IOException carrying the status.
            if (inputStream == null) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = inputStream) {
                return new RequestAnswer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
