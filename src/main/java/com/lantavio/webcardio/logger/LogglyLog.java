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

    /**
     * withField sets the key that becomes the log tag and the value that becomes the message.
     * Calling it again replaces both.
     */
    public static class Builder {
        private String key;
        private Object value;
        private HashMap<String, Object> extras = new HashMap<>();
        public boolean serialize = false;
        // Other names callers set for serialize.
        public boolean highPriority, important, enabled;

        public final Builder withField(String key, Object value) {
            this.key = key;
            this.value = value;
            return this;
        }

        public final Builder put(String key, Object value) { return withField(key, value); }
        public final Builder addObject(String key, Object value) { return withField(key, value); }
        public final Builder addString(String key, Object value) { return withExtra(key, value); }

        public final Builder withExtra(String key, Object value) {
            this.extras.put(key, value);
            return this;
        }

        /**
         * serialize stays false unless the public field (or another name of it) is set directly,
         * because no builder method changes it.
         */
        public final LogglyLog build() {
            return new LogglyLog(key, value, serialize || highPriority || important || enabled, extras);
        }
    }
}
