/*
 * Offers item strings for selection and reports the chosen keys through the callback.
 */
package sample.core.intefaces;

public interface IChannelSelector {
    void select(ISelectChannelListener callback, String[] items);
}
