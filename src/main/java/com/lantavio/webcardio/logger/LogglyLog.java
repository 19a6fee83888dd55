/*
 * One Loggly entry, made of a tag, a message, a flag asking for JSON serialization and extra
 * key/value pairs. Entries are built through the nested Builder and sent by WebcardioLoggly.log,
 * which may replace the message in place.
 */
package com.lantavio.webcardio.logger;

import java.util.HashMap;

public class LogglyLog {
    String tag;
    Object message;
    boolean serialize;
    HashMap<String, Object> extras;

    private LogglyLog(String tag, Object message, boolean serialize, HashMap<String, Object> extras) {
        this.tag = tag;
        this.message = message;
        this.serialize = serialize;
        this.extras = extras;
    }

    public static class Builder {
        private String key;
        private Object value;
        private HashMap<String, Object> extras = new HashMap<>();
        /**
         * Public and false by default. A caller sets it on the builder before build to have log
         * turn the message into JSON.
         */
        public boolean serialize = false;

        /**
         * The key becomes the tag and the value becomes the message. A second call replaces both,
         * so only the last pair is kept.
         */
        public final Builder withField(String key, Object value) {
            this.key = key;
            this.value = value;
            return this;
        }

        public final Builder withExtra(String key, Object value) {
            this.extras.put(key, value);
            return this;
        }

        public final LogglyLog build() {
            // The extras map is handed over by reference, so later withExtra calls on this builder
            // also change any log it has already built.
            return new LogglyLog(key, value, serialize, extras);
        }
    }
}
