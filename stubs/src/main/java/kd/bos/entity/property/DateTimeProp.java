// Stand-in for the platform's date property: kept as java.util.Date; "yyyy-MM-dd" text is parsed.
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDException;

public class DateTimeProp extends FieldProp {

    public DateTimeProp(String name) {
        super(name, Date.class);
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value == null || String.valueOf(value).isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(String.valueOf(value));
        } catch (ParseException e) {
            throw new KDException(getName() + ": " + value + " is not a date");
        }
    }
}
