/*
 * Turns server settings and a modem list into one JSON text: a "server" object holding address and
 * port, then a "ports" array with one object per modem, kept in array order. The address and port
 * key constants are shared by both kinds of object.
 */
package sample.converter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;

import sample.core.ServerInfo;
import sample.settings_master.gsm_gprs_modem_settings.GSMGPRSModem;

public class JsonConverter {

    private static final String SERVER_KEY = "server";
    private static final String PORTS_KEY = "ports";
    private static final String ADDRESS_KEY = "address";
    private static final String PORT_KEY = "port";
    private static final String PHONE_KEY = "phone";
    private static final String TYPE_KEY = "type";

    /**
     * Needs a non-null modems array, since Arrays.stream throws NullPointerException on null; an
     * empty array still gives the server block plus "ports": [].
     */
    public static String createConfig(ServerInfo serverInfo, GSMGPRSModem[] modems) {

        JsonObject jsonObject = new JsonObject();

        JsonObject serverInfoJsonObject = new JsonObject();
        serverInfoJsonObject.addProperty(ADDRESS_KEY, serverInfo.getServerAddress());
        serverInfoJsonObject.addProperty(PORT_KEY, serverInfo.getServerPort());
        jsonObject.add(SERVER_KEY, serverInfoJsonObject);

        JsonArray portsJsonArray = new JsonArray();
        Arrays.stream(modems).forEach(
                modem -> {
                    JsonObject phoneJsonObject = new JsonObject();
                    phoneJsonObject.addProperty(PHONE_KEY, modem.getPhoneNumber());

                    phoneJsonObject.addProperty(PORT_KEY, modem.getModemPort());
                    phoneJsonObject.addProperty(ADDRESS_KEY, modem.getModemIPAddress());
                    // Every modem entry gets the same fixed type, whatever that modem's other
                    // settings are.
                    phoneJsonObject.addProperty(TYPE_KEY, "IP_OUT");
                    portsJsonArray.add(phoneJsonObject);
                }
        );
        jsonObject.add(PORTS_KEY, portsJsonArray);
        // Gson's toString writes compact JSON with no indentation.
        return jsonObject.toString();
    }
}
