// Stand-in for the platform's decimal property: a BigDecimal rounded half up to its scale.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.exception.KDException;

public class DecimalProp extends FieldProp {
    private final int scale;

    public DecimalProp(String name, int scale) {
        super(name, BigDecimal.class);
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || String.valueOf(value).isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(String.valueOf(value)).setScale(scale, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            throw new KDException(getName() + ": " + value + " is not a number");
        }
    }
}
