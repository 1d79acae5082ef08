// Stand-in for the platform's combo property: a text value out of named items.
package kd.bos.entity.property;

import java.util.Map;

public class ComboProp extends FieldProp {
    private final Map<String, String> items;

    public ComboProp(String name, Map<String, String> items) {
        super(name, String.class);
        this.items = items;
    }

    /** The name of the item whose value is given, null when none. */
    public Object getItemByName(String value) {
        return items.get(value);
    }
}
