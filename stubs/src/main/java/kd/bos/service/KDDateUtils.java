// Stand-in for the platform's date utility: parses "yyyy-MM-dd" strings.
package kd.bos.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDException;

public class KDDateUtils {
    /** Null for a blank string; an unparsable one throws the unchecked KDException. */
    public static Date parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            throw new KDException("Invalid date: " + text);
        }
    }
}
