/*
 * Receives the keys picked through an IChannelSelector.
 */
package sample.core.intefaces;

public interface ISelectChannelListener {
    void onSelectChannels(String[] keys);
}
