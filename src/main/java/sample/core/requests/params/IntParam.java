/*
 * Query parameter holding an Integer value, with the inherited key=value formatting.
 */
package sample.core.requests.params;

/*
Параметр типа int
 */
public class IntParam extends Param<Integer> {
public IntParam(String key) {
    super(key);
}

public IntParam(String key, Integer value) {
    super(key, value);
}
}
