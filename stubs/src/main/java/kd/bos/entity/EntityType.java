// Stand-in for the platform's entity type: a name and its properties, looked up ignoring case.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FieldProp;

public class EntityType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public EntityType(String name) {
        this.name = name;
        addProperty(new FieldProp("id", Long.class));
    }

    public String getName() {
        return name;
    }

    /** The property of that name, ignoring case; null when none. */
    public DynamicProperty getProperty(String name) {
        return properties.get(name.toLowerCase(Locale.ROOT));
    }

    /** The properties in metadata order, the key "id" first. */
    public List<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    /** Adds a property; one taken over from another type keeps its parent. */
    public void addProperty(DynamicProperty property) {
        if (property.getParent() == null) {
            property.setParent(this);
        }
        properties.put(property.getName().toLowerCase(Locale.ROOT), property);
    }
}
