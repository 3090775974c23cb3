/*
 * Turns a server reply in JSON into a map of Receiver objects keyed by name. parseReceiversAnswer
 * first checks the result field. A primitive "error" whose description reports an unauthorised
 * user becomes an AuthException, and any other result that is not an array becomes an
 * IncorrectTypeException. Each array element that is an object goes through parseReceiver, which
 * requires a name and copies only the optional fields that are present.
 */
package sample.core.requests;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import sample.core.requests.exceptions.AuthException;
import sample.core.requests.exceptions.IncorrectTypeException;
import sample.core.requests.exceptions.NoFieldException;
import sample.core.requests.receiver_request.Receiver;

/*
Класс для разбора ответов сервера в JSON формате
 */
public class AnswerParser {

    private static final String RESULT_KEY = "result";

    private static final String NAME_KEY = "name";
    private static final String VERSION_KEY = "version";
    private static final String ACTIVE_KEY = "active";
    private static final String AUTO_KEY = "auto";
    private static final String DESCRIPTION_KEY = "description";
    private static final String PORTS_KEY = "ports";
    private static final String ACTIVE_PORTS_KEY = "activePorts";

    /*
    Преобразование строки ответа с сервера в JSONObject
     */
    private static JsonObject convertToJSON(String answerText) {
        // Malformed text throws a JsonSyntaxException, and valid JSON that is not an object, such
        // as an array, throws an IllegalStateException; neither is caught here.
        JsonParser parser = new JsonParser();
        return parser.parse(answerText).getAsJsonObject();
    }

    /*
    Получение приемника из JSON объекта
     */
    private static Receiver parseReceiver(JsonObject receiverJsonObject) throws NoFieldException {
        // name is the only required field because it becomes the map key.
        if (!receiverJsonObject.has(NAME_KEY)) {
            throw new NoFieldException(NAME_KEY);
        }

        // A name that is not a JSON primitive throws an unchecked exception, which the caller
        // catches and then skips that element.
        String name = receiverJsonObject.getAsJsonPrimitive(NAME_KEY).getAsString();

        Receiver receiver = new Receiver(name);

        if (receiverJsonObject.has(VERSION_KEY)) {
            String version = receiverJsonObject.getAsJsonPrimitive(VERSION_KEY).getAsString();
            receiver.setVersion(version);
        }

        if (receiverJsonObject.has(DESCRIPTION_KEY)) {
            String description = receiverJsonObject.getAsJsonPrimitive(DESCRIPTION_KEY).getAsString();
            receiver.setDescription(description);
        }

        if (receiverJsonObject.has(ACTIVE_KEY)) {
            // For a string value, getAsBoolean is true only when the text is "true" in any case,
            // so "yes" gives false.
            Boolean isActive = receiverJsonObject.getAsJsonPrimitive(ACTIVE_KEY).getAsBoolean();
            receiver.setActive(isActive);
        }

        if (receiverJsonObject.has(AUTO_KEY)) {
            Boolean isAuto = receiverJsonObject.getAsJsonPrimitive(AUTO_KEY).getAsBoolean();
            receiver.setAuto(isAuto);
        }

        if (receiverJsonObject.has(PORTS_KEY)) {
            // ports and activePorts are kept as plain text; a numeric value comes back as its
            // digits, for example 4 gives "4".
            String ports = receiverJsonObject.getAsJsonPrimitive(PORTS_KEY).getAsString();
            receiver.setPorts(ports);
        }

        if (receiverJsonObject.has(ACTIVE_PORTS_KEY)) {
            String activePorts = receiverJsonObject.getAsJsonPrimitive(ACTIVE_PORTS_KEY).getAsString();
            receiver.setActivePorts(activePorts);
        }

        return receiver;
    }

    /*
    Функция для получения приемников из ответа с сервера
     */
    public static Map<String, Receiver> parseReceiversAnswer(String answerText) throws NoFieldException, IncorrectTypeException, AuthException {
        JsonObject jsonObject = convertToJSON(answerText);

        if (!jsonObject.has(RESULT_KEY)) {
            throw new NoFieldException(RESULT_KEY);
        }

        JsonElement resultElement = jsonObject.get(RESULT_KEY);
        // An error reply with any other description, or with none, falls through to the array
        // check and ends as an IncorrectTypeException.
        if (resultElement.isJsonPrimitive() && resultElement.getAsString().equals("error")) {
            if (jsonObject.has(DESCRIPTION_KEY)) {
                String descriptionInfo = jsonObject.get(DESCRIPTION_KEY).getAsString();

                if (descriptionInfo.contains("Пользователь не авторизирован")) {
                    throw new AuthException();
                }
            }
        }

        if (!resultElement.isJsonArray()) {
            // The given type is the Gson class name, for example com.google.gson.JsonPrimitive for
            // a string result.
            throw new IncorrectTypeException((JsonArray.class).getName(), resultElement.getClass().getName());
        }

        JsonArray resultJsonArray = resultElement.getAsJsonArray();
        int receiversCount = resultJsonArray.size();

        Map<String, Receiver> receiverMap = new HashMap<>();

        for (int i = 0; i < receiversCount; i++) {
            JsonElement element = resultJsonArray.get(i);

            // Elements that are not objects are skipped without any message.
            if (element.isJsonObject()) {
                try {
                    Receiver receiver = parseReceiver(element.getAsJsonObject());
                    // Receivers that share a name overwrite each other, so the last one in the
                    // array wins.
                    receiverMap.put(receiver.getName(), receiver);
                } catch (Exception e) {
                    // A bad element is only printed and skipped, so one malformed receiver does
                    // not lose the rest.
                    e.printStackTrace();
                }
            }
        }
        return receiverMap;
    }
}
