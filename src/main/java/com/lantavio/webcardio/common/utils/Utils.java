package com.lantavio.webcardio.common.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lantavio.webcardio.common.models.FormattedBytes;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * Byte conversion, formatting, file and text helpers.
 * Readers of 2 and 4 bytes (bytesToShort, bytesToInt) take the array most significant byte first;
 * the 8-byte reader (bytesToLong) and every writer use the patch's little-endian order.
 */
public class Utils {

    /**
     * Two bytes, first one most significant, as a short.
     */
    public static short bytesToShort(byte[] bytes) {
        return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }

    /**
     * Bytes, first one most significant, as an int.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * Up to 8 little-endian bytes as a long.
     */
    public static long bytesToLong(byte[] bytes) {
        long value = 0;
        for (int i = Math.min(bytes.length, 8) - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /**
     * Bytes as upper-case hex, two digits each.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    public static byte[] longToBytes(long value) {
        return toBytes(value, 8);
    }

    public static byte[] intToBytes(int value) {
        return toBytes(value, 4);
    }

    public static byte[] shortToBytes(short value) {
        return toBytes(value, 2);
    }

    private static byte[] toBytes(long value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /**
     * Closes without throwing; null is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Removes what earlier uploads left in the log folder (compressed logs, database exports,
     * sub folders). Log text files stay, as the current one is compressed next.
     *
     * @return false when the folder is missing or something could not be deleted
     */
    public static boolean clearFolder(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return false;
        boolean cleared = true;
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".txt")) continue;
            cleared &= deleteRecursive(file);
        }
        return cleared;
    }

    /**
     * Gzips a file of the log folder into another file of the same folder.
     */
    public static boolean compressFile(String fileName, String compressedFileName) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(new File(Constants.LOG_DIRECTORY, fileName));
            out = new GZIPOutputStream(new FileOutputStream(new File(Constants.LOG_DIRECTORY, compressedFileName)));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            out = null;
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static boolean deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return file.delete();
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    /**
     * Bytes in the largest unit that keeps the value at 1 or more.
     */
    public static FormattedBytes formatBytes(long bytes) {
        FormattedBytes.Units[] units = FormattedBytes.Units.values();
        int unit = 0;
        while (unit < units.length - 1 && bytes >= Math.pow(1024, unit + 1)) {
            unit++;
        }
        return new FormattedBytes(formatInUnit(bytes, units[unit]), units[unit]);
    }

    public static String formatInUnit(long bytes, FormattedBytes.Units unit) {
        double value = bytes / Math.pow(1024, unit.ordinal());
        return String.format(Locale.US, "%.2f %s", value, unit.name());
    }

    public static String formatDateTime(long millis) {
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(new Date(millis));
    }

    public static String formatTime(long millis) {
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Elapsed time as hours:minutes:seconds; hours go past 24.
     */
    public static String formatDuration(Context context, long millis) {
        long seconds = Math.max(0, millis / 1000);
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Procedure duration in days as seconds.
     */
    public static int getProcedureDurationInSec(int days) {
        return days * 24 * 60 * 60;
    }

    /**
     * Millis the patch sleeps: until the next sync hour the user chose (the sleep interval when none
     * is chosen), never past the procedure's completion time.
     */
    public static long calculateSleepDuration(Calendar calendar, int patchSleepTime, long procedureCompleteTime, int syncHour) {
        long now = calendar.getTimeInMillis();
        long duration = patchSleepTime * 1000L;
        if (syncHour >= 0) {
            Calendar next = (Calendar) calendar.clone();
            next.set(Calendar.HOUR_OF_DAY, syncHour);
            next.set(Calendar.MINUTE, 0);
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);
            if (next.getTimeInMillis() <= now) {
                next.add(Calendar.DAY_OF_MONTH, 1);
            }
            duration = next.getTimeInMillis() - now;
        }
        if (procedureCompleteTime > 0 && now + duration > procedureCompleteTime) {
            duration = Math.max(0, procedureCompleteTime - now);
        }
        return duration;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Takes a tapped view out of use for a second, so a double tap does not run its action twice.
     */
    public static void handleViewClick(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 1000);
    }

    public static void bringToFront(Activity activity) {
        Intent intent = new Intent(activity, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    /**
     * Shows text with the part clickable.
     */
    public static void setClickableSpan(TextView textView, String text, String clickablePart, ClickableSpan span) {
        SpannableString spannable = new SpannableString(text);
        int start = text.indexOf(clickablePart);
        if (start >= 0) {
            spannable.setSpan(span, start, start + clickablePart.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannable);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows text with the part in a colour.
     */
    public static void setHighlightedText(TextView textView, String text, String part, int color) {
        SpannableString spannable = new SpannableString(text);
        int start = text.indexOf(part);
        if (start >= 0) {
            spannable.setSpan(new ForegroundColorSpan(color), start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannable);
    }
}
