package com.lantavio.webcardio.logger;

/**
 * Builds a log key from words joined by single spaces; SplunkEncoder turns the spaces into '_'.
 */
public class LogMessages {

    private LogMessages() {}

    public static String compose(Object... words) {
        StringBuilder builder = new StringBuilder();
        for (Object word : words) {
            if (builder.length() > 0) builder.append(' ');
            builder.append(word);
        }
        return builder.toString();
    }
}
