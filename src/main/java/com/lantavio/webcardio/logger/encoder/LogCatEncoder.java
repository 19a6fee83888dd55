/*
 * Builds a LogCat line from the third-to-last entry of messages, a '#', then each arg followed by
 * a space; messages needs at least three entries.
 */
package com.lantavio.webcardio.logger.encoder;

public class LogCatEncoder extends LogEncoder {
    @Override
    public final String format(String[] messages, Object... args) {
        StringBuilder stringBuffer = new StringBuilder();
        stringBuffer.append(messages[messages.length - 3]).append("#");
        int index = 0;
        while (args != null && index < args.length) {
            stringBuffer.append(args[index]).append(" ");
            index++;
        }
       return stringBuffer.toString();
    }
}
