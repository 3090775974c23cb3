/*
 * Callback that receives the addresses which answered a local network scan.
 */
package sample.settings_master.server_settings;

import java.net.InetAddress;

public interface IOnNewServerDiscover {
    public void onCompleteDiscover(InetAddress[] serverList);
}
