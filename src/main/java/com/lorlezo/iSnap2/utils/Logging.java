package com.lorlezo.iSnap2.utils;

import android.util.Log;

import com.lorlezo.iSnap2.database.models.UserModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Custom logging (proper, debug, info, warn and error)
 */
public class Logging {

    /**
     * Default tag for every method here when the caller's tag is blank, and always used for the
     * blank-message notice.
     */
    private static final String LOG_TAG = "DebuggingTAG";
    private static final String LOG_MISSING = "Missing Message.";

    /**
     * proper - logs the message in chunks of 4000 characters
     *
     * @param tag     for the log
     * @param message for log
     */
    public static void proper(String tag, String message) {
        // check for null or empty string
        if (StringUtils.isBlank(message)) {
            // A blank message never reaches the caller's tag: a fixed notice is logged under the
            // default tag at the same level instead.
            Log.i(LOG_TAG, LOG_MISSING);
            return;
        }

        // set log tag (if missing)
        if (StringUtils.isBlank(tag)) {
            tag = LOG_TAG;
        }

        // ensure that log tag length does not surpass 23 chars
        if (tag.length() > 23) {
            // Tags are cut to 23 characters, the tag length limit older Android versions enforce.
            tag = tag.substring(0, 23);
        }

        // check for chunking
        if (message.length() > 4000) {
            // Only messages over 4000 characters are split. Example: 9000 characters gives
            // chunkCount 2, so chunks 0..2 cover 0-4000, 4000-8000 and 8000-9000, labelled "Chunk
            // i of 2".
            int chunkCount = (message.length() - 1) / 4000;
            for (int i = 0; i <= chunkCount; i++) {
                int max = 4000 * (i + 1);
                String chunk;
                // The last chunk takes the rest of the message, because substring(start, max)
                // would throw past the end.
                if (max >= message.length()) {
                    chunk = "Chunk " + i + " of " + chunkCount + ": " + message.substring(4000 * i);
                } else {
                    chunk = "Chunk " + i + " of " + chunkCount + ": " + message.substring(4000 * i, max);
                }
                Log.i(tag, chunk);
            }
        } else {
            Log.i(tag, message);
        }
    }

    /**
     * debug - sends a message by log level
     *
     * @param tag     for the log
     * @param message for log
     */
    public static void debug(String tag, String message) {
        // check for null or empty string
        if (StringUtils.isBlank(message)) {
            Log.d(LOG_TAG, LOG_MISSING);
            return;
        }

        // set log tag (if missing)
        if (StringUtils.isBlank(tag)) {
            tag = LOG_TAG;
        }

        // ensure that log tag length does not surpass 23 chars
        if (tag.length() > 23) {
            tag = tag.substring(0, 23);
        }

        Log.d(tag, message);
    }

    /**
     * info - sends a message by log level
     *
     * @param tag     for the log
     * @param message for log
     */
    public static void info(String tag, String message) {
        // check for null or empty string
        if (StringUtils.isBlank(message)) {
            Log.i(LOG_TAG, LOG_MISSING);
            return;
        }

        // set log tag (if missing)
        if (StringUtils.isBlank(tag)) {
            tag = LOG_TAG;
        }

        // ensure that log tag length does not surpass 23 chars
        if (tag.length() > 23) {
            tag = tag.substring(0, 23);
        }

        Log.i(tag, message);
    }

    /**
     * warn - sends a message by log level
     *
     * @param tag     for the log
     * @param message for log
     */
    public static void warn(String tag, String message) {
        // check for null or empty string
        if (StringUtils.isBlank(message)) {
            Log.w(LOG_TAG, LOG_MISSING);
            return;
        }

        // set log tag (if missing)
        if (StringUtils.isBlank(tag)) {
            tag = LOG_TAG;
        }

        // ensure that log tag length does not surpass 23 chars
        if (tag.length() > 23) {
            tag = tag.substring(0, 23);
        }

        Log.w(tag, message);
    }

    /**
     * error - sends a message by log level
     *
     * @param tag     for the log
     * @param message for log
     */
    public static void error(String tag, String message) {
        // check for null or empty string
        if (StringUtils.isBlank(message)) {
            Log.e(LOG_TAG, LOG_MISSING);
            return;
        }

        // set log tag (if missing)
        if (StringUtils.isBlank(tag)) {
            tag = LOG_TAG;
        }

        // ensure that log tag length does not surpass 23 chars
        if (tag.length() > 23) {
            tag = tag.substring(0, 23);
        }

        Log.e(tag, message);
    }

    /**
     * error - sends a message by log level
     *
     * @param tag     for the log
     * @param message for log
     */
    public static void error(String tag, String message, Exception e) {
        // check for null or empty string
        if (StringUtils.isBlank(message)) {
            // With a blank message the exception is dropped as well; only the fixed notice is
            // logged.
            Log.e(LOG_TAG, LOG_MISSING);
            return;
        }

        // set log tag (if missing)
        if (StringUtils.isBlank(tag)) {
            tag = LOG_TAG;
        }

        // ensure that log tag length does not surpass 23 chars
        if (tag.length() > 23) {
            tag = tag.substring(0, 23);
        }

        // Passing the exception makes Log.e append its stack trace.
        Log.e(tag, message, e);
    }

    public static void crashlytics(String text) {

    }

    public static void crashlytics(Throwable throwable) {

    }

    public static void crashlyticsUserSetup(UserModel user) {

    }

}
