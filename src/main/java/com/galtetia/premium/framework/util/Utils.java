package com.galtetia.premium.framework.util;

import android.os.Build;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small checks shared by screens.
 */
public class Utils {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * True when the whole of value is a real date in the given pattern, e.g.
     * "2024-05-01 13:45:10.250" for "yyyy-MM-dd HH:mm:ss.SSS"; false for "", for other text and
     * for impossible dates such as month 13.
     */
    public static boolean isValidDateFormat(String format, String value) {
        if (value == null) {
            return false;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        dateFormat.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = dateFormat.parse(value, position);
        return date != null && position.getIndex() == value.length();
    }
}
