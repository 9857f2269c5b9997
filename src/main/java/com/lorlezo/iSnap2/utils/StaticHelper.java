package com.lorlezo.iSnap2.utils;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorlezo.iSnap2.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Class to hold utility static methods
 */
public class StaticHelper {
    private static final String LOG_TAG = "StaticHelper";

    private StaticHelper() {
    }

    /**
     * validateEmail - RegEx validation for email
     *
     * @param email - email String
     * @return if its valid or not
     */
    public static boolean validateEmail(String email) {
        if (StringUtils.isBlank(email)) {
            return false;
        }
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN =
                "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * validateUsername - RegEx validation for username
     *
     * @param username - username String
     * @return if it's valid or not
     */
    public static boolean validateUsername(String username) {
        if (StringUtils.isBlank(username)) {
            return false;
        }
        Pattern pattern;
        Matcher matcher;
        // Only ASCII letters and digits are allowed. Blank input is already rejected, so at least
        // one character is required.
        final String USERNAME_PATTERN =
                "^[a-zA-Z0-9]*$";
        pattern = Pattern.compile(USERNAME_PATTERN);
        matcher = pattern.matcher(username);
        return matcher.matches();
    }

    /**
     * validatePassword - RegEx validation for password
     *
     * @param password - password String
     * @return if its valid or not
     */
    public static boolean validatePassword(String password) {
        if (StringUtils.isBlank(password)) {
            return false;
        }
        Pattern pattern;
        Matcher matcher;
        final String PASSWORD_PATTERN =
                "^(?=.*[a-zA-Z])(?=.*[0-9])(?=.*[^a-zA-Z0-9\\s]).{6,}$";
        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);
        return matcher.matches();
    }

    /**
     * getAdjustedDate - returns a specific date
     *
     * @param format - date format
     * @param adjust - an +/- number to adjust the current date
     * @return formatted date in format input
     */
    public static String getAdjustedDate(String format, int adjust) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        // adjust counts whole days; negative values go back. Output uses the device's default
        // locale and time zone.
        return dateFormat.format(DateUtils.addDays(new Date(), adjust).getTime());
    }

    public static String getCurrentDate() {
        return StaticHelper.getAdjustedDate("yyyy-MM-dd HH:mm:ss", 0);
    }

    /**
     * getDateFormatted - returns a formatted version of the input date
     *
     * @param input       - is the input date
     * @param inputFormat - is the format of the input date
     * @param outFormat   - is the output format we want it to be
     * @return formatted date in the output format if successful
     */
    public static String getDateFormatted(String input, String inputFormat, String outFormat) {
        if (input == null) {
            return null;
        }

        try {
            // The same formatter is reused for output through applyPattern. Any parse or pattern
            // failure is logged and returns null.
            SimpleDateFormat formatInput = new SimpleDateFormat(inputFormat, Locale.getDefault());
            Date date = formatInput.parse(input);
            formatInput.applyPattern(outFormat);
            return formatInput.format(date);
        } catch (Exception e) {
            Logging.error(LOG_TAG, "Formatting date failed.", e);
        }

        return null;
    }

    /**
     * areDatesDifferent - compares to dates
     *
     * @param date1  - date format 1
     * @param date2  - date format 2
     * @param format - expected format
     * @return if the two date format are different or not
     */
    public static boolean areDatesDifferent(String date1, String date2, String format) {
        SimpleDateFormat compareDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        // Stays true if either date fails to parse, so unparseable input counts as different.
        boolean result = true;

        try {
            Date dateNotified = compareDateFormat.parse(date1);
            Date dateCreated = compareDateFormat.parse(date2);

            result = dateNotified.compareTo(dateCreated) != 0;
        } catch (Exception e) {
            Logging.error(LOG_TAG, "Comparing dates failed.", e);
        }

        return result;
    }

    public static int compareDatesString(String date1, String date2, String format) {
        SimpleDateFormat compareDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        // -1 on parse failure cannot be told apart from date1 being earlier than date2.
        int result = -1;

        try {
            Date dateNotified = compareDateFormat.parse(date1);
            Date dateCreated = compareDateFormat.parse(date2);

            result = dateNotified.compareTo(dateCreated);
        } catch (Exception e) {
            Logging.error(LOG_TAG, "Comparing dates failed.", e);
        }

        return result;
    }

    public static void completeStep(final Context context, final TextView textView, boolean isCompleted) {

        if (isCompleted) {
            // post() runs the change on the view's UI thread queue, so this may be called from any
            // thread.
            textView.post(new Runnable() {
                @Override
                public void run() {
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable
                            (context, R.drawable.ic_tick), null);
                }
            });
        } else {
            textView.post(new Runnable() {
                @Override
                public void run() {
                    textView.setCompoundDrawables(null, null, null, null);
                }
            });
        }

    }

    public static String createArrayStringFromList(List<String> list, String separator) {
        StringBuilder builder = new StringBuilder();

        for (String s : list) {
            builder.append("\"");
            builder.append(s);
            builder.append("\"");
            builder.append(separator);
        }

        // Removes the trailing separator. Example: ["a","b"] with "," gives "\"a\",\"b\"". An
        // empty list gives "".
        if (builder.length() > separator.length()) {
            builder = new StringBuilder(builder.substring(0, builder.length() - separator.length()));
        }

        return builder.toString();
    }

    /**
     * getQueryPlaceHoldersForInQuery - creates placeholders based on an attributes list size
     *
     * @param attributes - list with attributes
     */
    public static String getQueryPlaceholdersForInQuery(List<String> attributes) {
        // Example: 3 attributes give "(?,?,?)". An empty list gives "()".
        String holders = StringUtils.repeat("?,", attributes.size());
        holders = StringUtils.removeEnd(holders, ",");

        return String.format(Locale.getDefault(), "(%s)", holders);
    }

    /**
     * Unbase64 the given string, and read in that object
     */
    public static Object decodeFromString(String string) throws ClassCastException, IOException, ClassNotFoundException {
        // Reverses encodeToString: Base64 text is decoded into Java-serialized bytes. The result
        // is untyped, so callers cast it and may get ClassCastException.
        byte[] base64Bytes = Base64Coder.decode(string);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(base64Bytes);
        ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
        Object object = objectInputStream.readObject();

        objectInputStream.close();

        return object;
    }

    public static String encodeToString(Serializable object) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(object);
        objectOutputStream.close();

        // The output is the input format decodeFromString expects.
        return new String(Base64Coder.encode(byteArrayOutputStream.toByteArray()));
    }

    public static Spanned getHtmlText(String textToFormat) {
        // FROM_HTML_MODE_COMPACT exists only from API 24; older versions use the single-argument
        // overload.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(textToFormat, Html.FROM_HTML_MODE_COMPACT);
        } else {
            return Html.fromHtml(textToFormat);
        }
    }

    public static String getElapsedTimeMs(long start) {
        // start must come from System.nanoTime(). Division truncates; example: 1,999,999 ns gives
        // "1 ms".
        long elapsedMs = (System.nanoTime() - start) / 1_000_000;
        return String.format(Locale.getDefault(), "%d ms", elapsedMs);
    }
}
