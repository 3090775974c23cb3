/*
 * Receives the outcome of probing one server port: found or failed.
 */
package sample.settings_master.server_settings;

public interface IPortDefineListener {
    public void onDefinePort(int port);
    
    public void onFailPort(int port);
}
