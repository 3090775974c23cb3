package sample.core.requests.http;

/**
 * The parts are joined with no separator, so the method must start with "/".
 */
public class RequestURL {
    private String scheme = HttpScheme.HTTPS_SCHEME.getScheme();
    private String host;
    private String method;

    public RequestURL(HttpScheme scheme, String host, String method) {
        this.scheme = scheme.getScheme();
        this.host = host;
        this.method = method;
    }
    //по умолчанию HTTPS
    public RequestURL(String host, String method) {
        this.host = host;
        this.method = method;
    }

    @Override
    public String toString() {
        return scheme + host + method;
    }
}
