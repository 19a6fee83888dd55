/*
 * Formats messages and args as comma-separated key=value pairs: args are turned into text and
 * appended after the messages, then even positions become keys with spaces replaced by
 * underscores, and odd positions become their values.
 */
package com.lantavio.webcardio.logger.encoder;

public class SplunkEncoder extends LogEncoder {
    @Override
    public final String format(String[] messages, Object... args) {
        StringBuilder stringBuffer = new StringBuilder();

        if (args == null) {
            stringBuffer.append("null");
        }

        messages = stringifyArgs(messages, args);

        for (int index = 0; index < messages.length; index++) {
            String message = messages[index] != null ? messages[index].toString() : "null";
            // Split into key value pairs
            if (index % 2 == 0) {
                stringBuffer.append(message.replace(" ", "_")).append("=");
            } else {
                stringBuffer.append(message);
                if ((index + 1) != messages.length) {
                    stringBuffer.append(",");
                }
            }
        }
        // Handle last string
        if (messages.length % 2 != 0) {
            stringBuffer.append("NA");
        }
        return stringBuffer.toString();
    }
}
