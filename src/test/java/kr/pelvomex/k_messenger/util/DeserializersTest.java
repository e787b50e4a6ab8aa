/*
 * Builds one Gson with DateDeserializer for Date fields and StringDeserializer for String fields,
 * then parses small JSON objects into the nested Chat holder. Dates are read from ISO text ending
 * in Z or from epoch milliseconds. A JSON null gives a null field, and date text in another format
 * raises JsonParseException.
 */
package kr.pelvomex.k_messenger.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import org.junit.Test;

import java.util.Date;

/** The chat server's JSON as the chat channel reads it: Gson with both deserializers. */
public class DeserializersTest {

    static class Chat {
        String msg;
        Date createdAt;
    }

    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer())
            .registerTypeAdapter(String.class, new StringDeserializer()).create();

    @Test
    public void datesAreIsoUtcOrEpochMillis() {
        // The ISO text and the plain number name the same instant, so both must give the same
        // milliseconds. The .006 fraction checks that milliseconds are kept.
        assertEquals(1577934245006L,
                gson.fromJson("{\"createdAt\":\"2020-01-02T03:04:05.006Z\"}", Chat.class).createdAt.getTime());
        assertEquals(1577934245006L, gson.fromJson("{\"createdAt\":1577934245006}", Chat.class).createdAt.getTime());
        assertNull(gson.fromJson("{\"createdAt\":null}", Chat.class).createdAt);
    }

    @Test(expected = JsonParseException.class)
    public void anUnreadableDateIsAParseError() {
        gson.fromJson("{\"createdAt\":\"02.01.2020\"}", Chat.class);
    }

    @Test
    public void doubledQuotesAndBackslashesAreUndone() {
        // The JSON text holds a doubled quote and four backslashes, which JSON decoding turns into
        // two. The deserializer then halves both the doubled quote and the doubled backslash,
        // leaving one of each.
        assertEquals("it's C:\\temp", gson.fromJson("{\"msg\":\"it''s C:\\\\\\\\temp\"}", Chat.class).msg);
        assertNull(gson.fromJson("{\"msg\":null}", Chat.class).msg);
    }
}
