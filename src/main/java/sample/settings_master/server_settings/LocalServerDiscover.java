/*
 * Finds hosts on the local IPv4 network. getLocalIP learns which address the machine uses outward,
 * and getAllIPInSameNetwork builds every address sharing its first three octets. getAllAnswerIP
 * then pings those addresses in parallel, each with a 1 s timeout. DicoverServer runs the whole
 * chain and hands the reachable addresses to a callback, whose order follows which pings finished
 * first rather than numeric order.
 */
package sample.settings_master.server_settings;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

public class LocalServerDiscover {

    /**
     * The callback runs once: with the reachable hosts, or with an empty array after a
     * SocketException or UnknownHostException. Other exceptions propagate without calling it.
     */
    public static void DicoverServer(IOnNewServerDiscover discover) {
        try {
            InetAddress[] serverList = getAllAnswerIP();
            discover.onCompleteDiscover(serverList);
            // Returning here keeps the fallback call below from reporting a second, empty result.
            return;
        } catch (SocketException ex) {
            Logger.getLogger(LocalServerDiscover.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnknownHostException ex) {
            Logger.getLogger(LocalServerDiscover.class.getName()).log(Level.SEVERE, null, ex);
        }
        discover.onCompleteDiscover(new InetAddress[]{});
    }

    /**
     * Any IOException while pinging counts as unreachable, and the machine's own address is
     * included whenever it answers its own ping.
     */
    public static InetAddress[] getAllAnswerIP() throws SocketException, UnknownHostException {
        InetAddress localIP = getLocalIP();
        // filled from a parallel stream
        List<InetAddress> allAnswerIP = Collections.synchronizedList(new ArrayList<>());
        InetAddress[] allIPInSameNetwork = getAllIPInSameNetwork(localIP);
        Arrays.stream(allIPInSameNetwork)
                .filter(inetAddress -> inetAddress != null)
                .parallel()
                .forEach((inetAddress) -> {
                    try {
                        // Several pings run at once here, so the 255 checks take far less than 255
                        // seconds; the synchronized list keeps concurrent adds from corrupting it.
                        if (inetAddress.isReachable(1000)) {
                            allAnswerIP.add(inetAddress);
                        }
                    } catch (IOException ex) {
                    }
                });
        return allAnswerIP.toArray(new InetAddress[]{});
    }

    /**
     * Assumes a /24 network whatever the real mask is: a local a.b.c.d yields a.b.c.1 through
     * a.b.c.255, 255 entries. An address without four dotted parts, such as IPv6, yields an empty
     * array.
     */
    private static InetAddress[] getAllIPInSameNetwork(InetAddress inetAddress) {
        // filled from a parallel stream
        List<InetAddress> allIPInNetwork = Collections.synchronizedList(new ArrayList<>());
        String[] split = inetAddress.getHostAddress().split("[.]");
        if (split.length >= 4) {
            String ip3octets = split[0] + "." + split[1] + "." + split[2] + ".";
            IntStream.range(1, 256)
                    .parallel()
                    .forEach((value) -> {
                        String ip = ip3octets + value;
                        try {
                            // The string is a numeric literal, so no name lookup is needed to
                            // build the address.
                            InetAddress nextInetAddress = InetAddress.getByName(ip);
                            if (inetAddress != null) {
                                allIPInNetwork.add(nextInetAddress);
                            }
                        } catch (Exception ex) {
                            System.out.println(inetAddress.getHostAddress() + ":");
                            ex.printStackTrace();
                        }
                    });
        }
        return allIPInNetwork.toArray(new InetAddress[]{});
    }

    public static InetAddress getLocalIP() throws java.net.UnknownHostException, SocketException {
        // Connecting a UDP socket sends no packets; it only makes the OS choose the outbound
        // interface, whose address is then read back. It needs a route to that address, which the
        // system property sample.discover.address can point elsewhere.
        try (final DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(System.getProperty("sample.discover.address", "8.8.8.8")), 10002);
            return socket.getLocalAddress();
        }
    }
}
