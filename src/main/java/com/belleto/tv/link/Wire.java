/*
 * What travels on the link: one JSON object per line, each with a "type". A sender opens with
 * "hello" and the TV answers with its name, id and protocol version; "show" carries a subtitle,
 * "clear" clears it, and any other type is an extension handed on whole.
 */
package com.belleto.tv.link;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Wire {

    /** Protocol version, the "v" that the TV advertises and answers with. */
    public static final int VERSION = 1;

    private Wire() {
    }

    /** A subtitle to show. */
    public static final class Subtitle {
        public final String text;

        public Subtitle(String text) {
            this.text = text;
        }
    }

    /** A line as it arrived: its type and the whole object. */
    public static final class Message {
        private final Map<String, Object> fields;

        Message(Map<String, Object> fields) {
            this.fields = fields;
        }

        public String type() {
            return (String) fields.get("type");
        }

        public Map<String, Object> fields() {
            return fields;
        }
    }

    /** The message on a line, or null when it is not a JSON object with a string type. */
    @SuppressWarnings("unchecked")
    static Message read(String line) {
        Object value;
        try {
            value = Json.parse(line);
        } catch (RuntimeException bad) {
            return null;
        }
        if (!(value instanceof Map) || !(((Map<String, Object>) value).get("type") instanceof String))
            return null;
        return new Message((Map<String, Object>) value);
    }

    /** The TV's answer to a sender's hello. */
    static String welcome(String name, String id) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("type", "welcome");
        answer.put("name", name);
        answer.put("id", id);
        answer.put("v", VERSION);
        return Json.write(answer);
    }
}
