/*
 * Builds number text with DecimalFormat that does not depend on the locale.
 */
package des.qunar.com.campusbd.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats doubles for cookies and requests.
 */
public class DoubleUtils {

    /**
     * Plain decimal text with at most 6 decimals, no exponent and '.' as the separator in any
     * locale. For example, 39.9 gives "39.9" and 116.12345678 gives "116.123457".
     */
    public static String formatDouble(double value) {
        // A new format is built on each call because DecimalFormat is not thread-safe. The pattern
        // drops trailing zeros, so 2.0 gives "2", and rounds half-even at the sixth decimal, which
        // is DecimalFormat's default.
        DecimalFormat format = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(value);
    }
}
