/*
 * Text query parameter whose text form is also empty when the value is an empty string, for
 * example key q with "" gives "".
 */
package sample.core.requests.params;

public class StringParam extends Param<String> {

    public StringParam(String key) {
        super(key);
    }

    public StringParam(String key, String value) {
        super(key, value);
    }

    @Override
    public String toString() {
        if (key.length() > 0 && value != null && value.length() > 0) {
            return getEqualValue();
        }
        return "";
    }
}
