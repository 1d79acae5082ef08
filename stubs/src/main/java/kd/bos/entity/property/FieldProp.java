// Stand-in for the platform's field property: a stored value of one Java type with a default.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDException;

public class FieldProp extends DynamicProperty {
    private final Class<?> valueType;
    private Object defValue;

    public FieldProp(String name, Class<?> valueType) {
        super(name);
        this.valueType = valueType;
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || valueType == String.class) {
            return value == null ? null : String.valueOf(value);
        }
        String text = String.valueOf(value).trim();
        try {
            if (valueType == Long.class) {
                return value instanceof Number ? ((Number) value).longValue() : text.isEmpty() ? null : new BigDecimal(text).longValue();
            }
            return value instanceof Number ? ((Number) value).intValue() : text.isEmpty() ? null : new BigDecimal(text).intValue();
        } catch (NumberFormatException e) {
            throw new KDException(getName() + ": " + text + " is not a number");
        }
    }
}
