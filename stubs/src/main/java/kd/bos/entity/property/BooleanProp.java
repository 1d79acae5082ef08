// Stand-in for the platform's boolean property: true, "true" and "1" (or a non-zero number) are true.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp(String name) {
        super(name, Boolean.class);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return "1".equals(value) || "true".equalsIgnoreCase(String.valueOf(value));
    }
}
