/*
 * Generic contract turning a typed pattern string into a completion result.
 */
package sample.swing_ui.autcomplete;

public interface CompletionService <T> {

    T autoComplete(String pattern);
}
