/*
 * Scheme prefixes, each ending in "://", that RequestURL places directly before the host.
 */
package sample.core.requests.http;

/*
Enum типов запросов HTTP
 */
public enum HttpScheme {
    HTTP_SCHEME("http://"),
    HTTPS_SCHEME("https://");

    private String scheme;

    public String getScheme() {
        return this.scheme;
    }

    HttpScheme(String scheme) {
        this.scheme = scheme;
    }
}
