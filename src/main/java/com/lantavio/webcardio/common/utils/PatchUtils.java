package com.lantavio.webcardio.common.utils;

import android.content.Context;

import com.lantavio.webcardio.common.R;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.logger.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * Utility class with utilities related to the patch.
 */

public class PatchUtils {

    private static final String PATCH_UTILS_TAG = PatchUtils.class.getSimpleName();

    /**
     * When the configured sync interval is 2000 ms, rounds the time down
     * to an even second.
     *
     * @param epochMillis Epoch time in milli-seconds.
     * @return the time truncated to whole seconds, moved one second back
     * if needed, in milli-seconds.
     */
    public static long toPatchTime(long epochMillis) {

        // Integer division drops the millis: 1,700,000,003,456 gives 1,700,000,003 s.
        long epochSeconds = epochMillis / 1000;

        if (PatchConfig.timeDiff == 2000) {
            // With a 2000 ms interval an odd second steps back one: 1,700,000,003 becomes
            // 1,700,000,002 and is returned as 1,700,000,002,000. Any other interval keeps odd
            // seconds.
            epochSeconds = epochSeconds % 2 == 0 ? epochSeconds : epochSeconds - 1;
        }

        return epochSeconds * 1000;
    }

    /**
     * @return Sample interval count for the current patch configuration.
     */
    public static int getMinRequiredCount() {
        return PatchConfig.isCompressionEnabled ? 15625 : 64;
    }

    /**
     * Duration of one sample at the configured sample rate.
     *
     * @return Milliseconds per sample.
     */
    public static double sampleDuration() {
        return PatchConfig.channelFrequency == 12 ? 4.096 : 8.192;
    }

    /**
     * Uses an exact, case-sensitive match against the resource list. Unlisted ids, including null,
     * come back unchanged.
     */
    public static String appendApSuffix(Context context, String patchId) {

        String[] patchIdsWithSuffixAp = context.getResources()
                .getStringArray(R.array.patch_ids_with_suffix_ap);

        HashSet<String> patchIdHashSet = new HashSet<>(Arrays.asList(patchIdsWithSuffixAp));

        if (patchIdHashSet.contains(patchId)) {
            patchId = patchId + context.getResources().getString(R.string.ap);
        }

        return patchId;
    }

    /**
     * Listed ids get the suffix password; all others, including null, get the default one.
     */
    public static String getApPassword(Context context, String patchId) {
        String[] patchIdsWithSuffixAp = context.getResources()
                .getStringArray(R.array.patch_ids_with_suffix_ap);

        HashSet<String> patchIdHashSet = new HashSet<>(Arrays.asList(patchIdsWithSuffixAp));

        String password = context.getResources()
                .getString(R.string.patch_id_without_suffix_ap_pwd);

        if (patchIdHashSet.contains(patchId)) {
            password = context.getResources()
                    .getString(R.string.patch_id_with_suffix_ap_pwd);
        }


        return password;
    }

    /**
     * Returns -1 when any precondition fails or the backup value is not positive. Only session row
     * 0 is read.
     */
    public static float getCompressionRatio(BroadcastData model) {

        float compRatio = -1;
        if (model != null && model.isCompressionEnabled() && !model.isBackupInvalid() &&
                model.isBackAvailable() && model.sessionCount > 0) {
            Log.info(PATCH_UTILS_TAG, "Broadcast For compression ratio calculation: " +
                    Arrays.deepToString(model.sessionDuration));
            if (model.sessionDuration[0][1] > model.sessionDuration[0][0]) {
                double liveSampleFrequency = 244.140625;
                // The span is divided by the fixed live rate: a span of 125,000 gives 512.
                double liveDuration = (model.sessionDuration[0][1] - model.sessionDuration[0][0]) / liveSampleFrequency;
                double backupData = model.sessionDuration[0][2];
                if (backupData > 0) {
                    // For example, 512 / 300 = 1.7067, which the format below rounds to 1.71.
                    compRatio = (float) (liveDuration / backupData);
                    try {
                        // fixed symbols so the formatted value can be parsed back in any locale
                        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
                        compRatio = Float.valueOf(df.format(compRatio));
                    } catch (ArithmeticException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.info(PATCH_UTILS_TAG, "Compression Ratio: " + compRatio);
        return compRatio;
    }

    /**
     * Only 8 selects the lower rate, exactly half the other. Any other value, including 12 or 0,
     * gets 244.140625.
     */
    public static double getSampleFrequency(int bitsPerSample) {

        if (bitsPerSample == 8) {
            return 122.0703125;
        } else {
            return 244.140625;
        }
    }
}
