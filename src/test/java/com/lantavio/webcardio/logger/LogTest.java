/*
 * Robolectric tests for the Log facade: messages filtered by both the configured level and each
 * appender's level, and the output shapes of the LogCat and Splunk encoders. Collect is an
 * appender that keeps every message it accepts, so the tests can read what each appender received.
 */
package com.lantavio.webcardio.logger;

import com.lantavio.webcardio.logger.appender.LogAppender;
import com.lantavio.webcardio.logger.encoder.LogCatEncoder;
import com.lantavio.webcardio.logger.encoder.SplunkEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    static class Collect extends LogAppender {
        final List<String> lines = new ArrayList<>();

        Collect(Log.Level level) {
            // Sets the inherited level that isLoggable checks in append.
            this.level = level;
        }

        @Override public void append(Log.Level level, String message) {
            if (isLoggable(level)) lines.add(message);
        }
    }

    @Test
    public void dropsMessagesBelowTheConfiguredAndTheAppenderLevel() {
        LogConfig config = new LogConfig(RuntimeEnvironment.getApplication());
        config.logLevel = Log.Level.I;
        Log.setConfig(config);
        Collect all = new Collect(Log.Level.V), errors = new Collect(Log.Level.E);
        Log.addAppender(new LogCatEncoder(), all);
        Log.addAppender(new LogCatEncoder(), errors);

        // Debug is below the configured level I, so neither appender receives it.
        Log.debug("T", "dropped");
        // compose joins its words with a space, and each argument is added after the message with
        // a trailing space, giving "T#kept info 1 ".
        Log.info("T", LogMessages.compose("kept", "info"), 1);
        Log.error("T", "kept");

        // The V appender keeps the info and the error messages; the E appender keeps only the
        // error.
        assertEquals(2, all.lines.size());
        assertEquals("T#kept info 1 ", all.lines.get(0));
        assertEquals(1, errors.lines.size());
    }

    @Test
    public void encodersShapeHeaderAndArguments() {
        String[] header = {"tag", "Net", "level", "I"};
        // Header entries pair up as key=value; the arguments pair up the same way, with the space
        // in "a b" replaced by an underscore, and the unpaired "c" takes NA as its value.
        assertEquals("tag=Net,level=I,a_b=1,c=NA", new SplunkEncoder().format(header, "a b", 1, "c"));
        // LogCat output is the tag, '#', the message, then each argument followed by a space.
        assertEquals("Net#x 2 ", new LogCatEncoder().format(header, "x", 2));
    }
}
