package datetime;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormats {

    /** A new "yyyy-MM-dd HH:mm:ss" format (SimpleDateFormat is not thread-safe). */
    public static SimpleDateFormat getDefaultFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    }
}
