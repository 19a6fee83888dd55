// Stand-in for the loggliest Loggly client: batches entries with sticky and default info and writes them as JSON lines to files/loggly.jsonl instead of uploading.
package com.inrista.loggliest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class Loggly {

    public static final String FILE_NAME = "loggly.jsonl";

    private static Loggly instance;
    private static final Map<String, String> stickyInfo = new LinkedHashMap<>();

    private final File file;
    private final Map<String, String> defaultInfo = new LinkedHashMap<>();
    private final int uploadLogCount;
    private final List<String> pending = new ArrayList<>();
    private final ScheduledExecutorService timer;

    private Loggly(Builder builder) {
        file = new File(builder.context.getFilesDir(), FILE_NAME);
        uploadLogCount = Math.max(1, builder.uploadLogCount);
        if (builder.appendDefaultInfo) {
            defaultInfo.put("appname", builder.context.getPackageName());
            try {
                PackageInfo info = builder.context.getPackageManager().getPackageInfo(builder.context.getPackageName(), 0);
                defaultInfo.put("appversionname", String.valueOf(info.versionName));
                defaultInfo.put("appversioncode", String.valueOf(info.versionCode));
            } catch (Exception ignored) {
            }
            defaultInfo.put("devicemanufacturer", Build.MANUFACTURER);
            defaultInfo.put("devicemodel", Build.MODEL);
            defaultInfo.put("androidversion", Build.VERSION.RELEASE);
            defaultInfo.put("androidsdkint", String.valueOf(Build.VERSION.SDK_INT));
        }
        timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "loggly-upload");
                thread.setDaemon(true);
                return thread;
            }
        });
        long secs = Math.max(1, builder.uploadIntervalSecs);
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        }, secs, secs, TimeUnit.SECONDS);
    }

    public static Builder with(Context context, String token) {
        return new Builder(context, token);
    }

    /**
     * Added to every later entry.
     */
    public static void setStickyInfo(String key, String value) {
        synchronized (stickyInfo) {
            stickyInfo.put(key, value);
        }
    }

    /**
     * Queues an info entry; the batch is written once it holds the configured count, or when the
     * interval elapses.
     */
    public static void i(String key, Object msg) {
        Loggly loggly;
        synchronized (Loggly.class) {
            loggly = instance;
        }
        if (loggly != null) loggly.queue("info", key, msg);
    }

    private void queue(String level, String key, Object msg) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("timestamp", System.currentTimeMillis());
            entry.put("level", level);
            for (Map.Entry<String, String> info : defaultInfo.entrySet()) {
                entry.put(info.getKey(), info.getValue());
            }
            synchronized (stickyInfo) {
                for (Map.Entry<String, String> info : stickyInfo.entrySet()) {
                    entry.put(info.getKey(), info.getValue());
                }
            }
            entry.put(key, msg == null || msg instanceof JSONObject || msg instanceof Number || msg instanceof Boolean
                    ? msg : String.valueOf(msg));
        } catch (JSONException e) {
            return;
        }
        boolean full;
        synchronized (pending) {
            pending.add(entry.toString());
            full = pending.size() >= uploadLogCount;
        }
        if (full) flush();
    }

    private void flush() {
        synchronized (pending) {
            if (pending.isEmpty()) return;
            Writer writer = null;
            try {
                writer = new FileWriter(file, true);
                for (String line : pending) {
                    writer.write(line);
                    writer.write('\n');
                }
                pending.clear();
            } catch (IOException ignored) {
                // kept for the next batch
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    public static final class Builder {
        private final Context context;
        /**
         * Stored but never read: nothing is uploaded, so unlike the Loggly client the token
         * reaches no server.
         */
        private final String token;
        private boolean appendDefaultInfo;
        private int uploadLogCount = 100;
        private int uploadIntervalSecs = 600;

        private Builder(Context context, String token) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.token = token;
        }

        public Builder appendDefaultInfo(boolean append) {
            appendDefaultInfo = append;
            return this;
        }

        public Builder uploadIntervalLogCount(int count) {
            uploadLogCount = count;
            return this;
        }

        public Builder uploadIntervalSecs(int secs) {
            uploadIntervalSecs = secs;
            return this;
        }

        /**
         * Starts the client; a later init replaces the earlier one after writing its batch.
         */
        public void init() {
            Loggly loggly = new Loggly(this);
            Loggly previous;
            synchronized (Loggly.class) {
                previous = instance;
                instance = loggly;
            }
            if (previous != null) {
                previous.timer.shutdown();
                previous.flush();
            }
        }
    }
}
