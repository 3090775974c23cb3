/*
 * Asks a server over a raw TCP socket for its channel list and turns the reply into Phone objects.
 * getPhones sends one JSON request, adding the login and an MD5 hash of the password only when
 * both are set. It then reads bytes until a zero byte or the end of the stream and parses the text
 * as JSON. Channels that carry no phone number are skipped.
 */
package sample.core.prototype;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import sample.core.ComPortResolver;
import sample.core.Phone;
import sample.core.ServerInfo;
import sample.core.intefaces.IPhoneSource;

/**
 * Класс реализующий получение списка каналов с сервера.
 */
public class ServerChannelsRequest implements IPhoneSource {

    private static final String CHANNELS_KEY = "channels";
    private static final String REQUEST_KEY = "request";
    private static final String PHONE_NUMBER_KEY = "phoneNumber";
    private static final String LOGIN_KEY = "login";
    private static final String PASSWORD_HASH_KEY = "password_hash";

    /**
     * Socket read timeout in milliseconds; a read that waits longer fails with a
     * SocketTimeoutException, which is an IOException and leaves getPhones.
     */
    public static final int WAIT_NETWORK_ANSWER_TIME = 12000;

    private ServerInfo serverInfo;

    public ServerChannelsRequest(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    @Override
    public Phone[] getPhones() throws IOException {
        InetAddress ipAddress = InetAddress.getByName(serverInfo.getServerAddress());
        // the socket is closed on every path, a failed request included
        try (Socket socket = new Socket(ipAddress, serverInfo.getServerPort())) {
            // Set before any read, so a silent server cannot hold the read loop longer than the
            // timeout.
            socket.setSoTimeout(WAIT_NETWORK_ANSWER_TIME);
            OutputStream outputStream = socket.getOutputStream();
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(REQUEST_KEY,CHANNELS_KEY);

            String login = serverInfo.getLogin();
            String password = serverInfo.getPassword();
            if (login != null && password != null) {
                jsonObject.addProperty(LOGIN_KEY, login);
                jsonObject.addProperty(PASSWORD_HASH_KEY, ComPortResolver.MD5(password));
            }

            // The request ends with a newline and a zero byte, the same pair the answer is
            // expected to end with.
            String jsonString = jsonObject.toString() + "\n\0";
            outputStream.write(jsonString.getBytes());
            outputStream.flush();
            InputStream inputStream = socket.getInputStream();
            DataInputStream dataInputStream = new DataInputStream(inputStream);

            int read = dataInputStream.read();
            StringBuilder builder = new StringBuilder();

            // read returns -1 at the end of the stream and 0 for a zero byte, so either one ends
            // the loop; each byte becomes exactly one char.
            while (read > 0) {
                char rchar = (char)read;
                builder.append(rchar);
                read = dataInputStream.read();
            }
            String answer = builder.toString();
            answer = answer.replace("\n\0","");
            JsonParser parser = new JsonParser();
            List<Phone> phoneList = new ArrayList<>();

            // Empty or non-object text makes Gson throw an unchecked exception here rather than an
            // IOException.
            JsonObject jsonAnswer = parser.parse(answer).getAsJsonObject();

            // A reply without a channels key gives an empty array, not an error.
            if (jsonAnswer.has(CHANNELS_KEY)) {
                JsonArray arrayChannels = jsonAnswer.get(CHANNELS_KEY).getAsJsonArray();
                for (int i =0;i<arrayChannels.size();i++) {
                    JsonObject jsonChannel = arrayChannels.get(i).getAsJsonObject();
                    if (jsonChannel.has(PHONE_NUMBER_KEY)) {
                        Phone phone = new Phone(jsonChannel.get(PHONE_NUMBER_KEY).getAsString());
                        phoneList.add(phone);
                    }
                }
            }
            outputStream.close();
            inputStream.close();
            socket.close();
            // Phones keep the order of the channels array.
            return phoneList.toArray(new Phone[phoneList.size()]);
        }
    }
}
