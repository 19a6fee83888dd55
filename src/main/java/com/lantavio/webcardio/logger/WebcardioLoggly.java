/*
 * Wraps the Loggly client. init sets the upload batching and a sticky phone number. The logEvent
 * overloads wrap a key and a value into a LogglyLog. log optionally turns the message into JSON,
 * merges extras into it, refreshes the patch id and procedure instance sticky info, and then sends
 * the entry at info level.
 */
package com.lantavio.webcardio.logger;

import android.content.Context;
import android.text.TextUtils;

import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.common.utils.SharedPreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.internal.Primitives;
import com.inrista.loggliest.Loggly;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class WebcardioLoggly {

    private final static String TAG = WebcardioLoggly.class.getSimpleName();

    private WebcardioLoggly() {}


    public static void init(Context context, String token) {
        // Buffered entries are uploaded in batches, at 100 entries or every 120 seconds.
        Loggly.with(context, token)
                .appendDefaultInfo(true)
                .uploadIntervalLogCount(100)
                .uploadIntervalSecs(120)
                .init();

        String phoneNumber = SharedPreferenceUtils.getVerifiedPhoneNumber(context);

        // With no verified phone number stored, no Verified_Phone sticky info is set.
        if (phoneNumber != null) {
            Loggly.setStickyInfo("Verified_Phone", phoneNumber);
        }
    }

    public static void setStickyInfo(String key, String value) {
        Loggly.setStickyInfo(key, value);
    }

    /**
     * Both overloads leave serialize false, so the value is sent as given and extras are never
     * added.
     */
    public static void logEvent(String key, String value) {
        log(new LogglyLog
                .Builder()
                .withField(key, value)
                .build());
    }

    public static void logEvent(String key, Object obj) {
        log(new LogglyLog
                .Builder()
                .withField(key, obj)
                .build());
    }

    public static void log(LogglyLog loggly) {

        // A null message is dropped without logging anything.
        if (loggly.message == null) return;

        /*serialize to JSON only when requested and the object is not a primitive wrapper type*/

        if (loggly.serialize && !Primitives.isWrapperType(loggly.message.getClass())) {
            try {
                // Gson writes the message as JSON text, which JSONObject then parses. A message
                // that serializes to something other than a JSON object, such as a String, which
                // is not a wrapper type, makes JSONObject throw. The error is logged and the
                // original message is kept.
                loggly.message = new JSONObject(new Gson().toJson(loggly.message));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.error( Tags.LOGGLY_ERROR, "Serialize Exception" + e.getMessage());
            }
        }

        if (!loggly.extras.isEmpty()) {

            /*can append extras only for type JSONObject*/
            if (loggly.message instanceof JSONObject) {
                try {
                    JSONObject obj = (JSONObject) loggly.message;

                    Iterator extraIterator = loggly.extras.keySet().iterator();

                    while (extraIterator.hasNext()) {
                        String key = (String) extraIterator.next();
                        // An extra with the same key as a field already in the message overwrites
                        // that field.
                        obj.put(key, loggly.extras.get(key));
                    }

                    loggly.message = obj;
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.error( Tags.LOGGLY_ERROR, "Exception while appending extra: "+e.getMessage());
                }

            }
        }

        // The sticky values are set again on every log, so entries follow the current PatchConfig.
        // An empty patch id or an instance of 0 is not sent.
        if (!TextUtils.isEmpty(PatchConfig.patchId)) {

            Loggly.setStickyInfo(Tags.PATCHID, PatchConfig.patchId);
        }

        if (PatchConfig.procedureInstance!=0) {

            Loggly.setStickyInfo(Tags.PROCEDURE_INSTANCE, String.valueOf(PatchConfig.procedureInstance));
        }

        Loggly.i(loggly.tag, loggly.message);
    }


    /**
     * Holds only the empty nested classes Page and Key, which declare nothing.
     */
    public static class Constants {

        public class Page {

        }

        public class Key {

        }
    }
}
