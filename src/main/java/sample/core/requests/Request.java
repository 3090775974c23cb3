/*
 * Abstract base that holds a base URL and an ordered list of query parameters and joins them into
 * a full URL.
 */
package sample.core.requests;

import java.util.ArrayList;
import java.util.stream.Collectors;

import sample.core.requests.params.Param;

/*
Класс для построения запросов к серверу
 */
public abstract class Request {
    protected String BaseURL;
    private ArrayList<Param> params;

    public void addParam(Param param) {
        params.add(param);
    }

    public String getParams() {
        // Uses getKey and getValue rather than Param.toString, so null or empty values are still
        // written, for example a=1 and b=null give ?a=1&b=null; with no parameters the result is
        // just "?".
        String params = this.params.stream()
                .map(it -> it.getKey() + "=" + it.getValue())
                .collect(Collectors.joining("&"));
        return "?" + params;
    }

    public Request(String BaseURL) {
        params = new ArrayList<>();
        this.BaseURL = BaseURL;
    }

    public String getBaseURL() {
        return BaseURL;
    }
    public String getFullUrl() {
        return BaseURL + getParams();
    }
}
