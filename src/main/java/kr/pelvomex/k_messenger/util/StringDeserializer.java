package kr.pelvomex.k_messenger.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Strings of the chat server come with each quote and each backslash doubled (it''s, a\\b); this
 * gives them back as written, as ChatChannelHandler does for decrypted secret messages.
 */
public class StringDeserializer implements JsonDeserializer<String> {

    @Override
    public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return json.getAsString().replace("''", "'").replace("\\\\", "\\");
    }
}
