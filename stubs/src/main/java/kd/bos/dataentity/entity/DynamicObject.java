// Stand-in for the platform's data object: the values of one record of an entity, by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;

public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(EntityType type) {
        this.type = type;
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** Sets a property in its type; a reference takes an object, a number or a String id. */
    public void set(String name, Object value) {
        DynamicProperty property = property(name);
        values.put(property.getName().toLowerCase(Locale.ROOT), property.convert(value));
    }

    /**
     * The value at a path: "a.b" goes through reference a, "a_id" is the id of reference a. A
     * reference kept as an id is loaded when it is read.
     */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return own(path);
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        if ("id".equalsIgnoreCase(rest) && property(head) instanceof BasedataProp) {
            return refId(values.get(head.toLowerCase(Locale.ROOT)));
        }
        Object next = own(head);
        return next instanceof DynamicObject ? ((DynamicObject) next).get(rest) : null;
    }

    private Object own(String name) {
        if (type.getProperty(name) == null && name.toLowerCase(Locale.ROOT).endsWith("_id")) {
            return refId(values.get(property(name.substring(0, name.length() - 3)).getName().toLowerCase(Locale.ROOT)));
        }
        DynamicProperty property = property(name);
        String key = property.getName().toLowerCase(Locale.ROOT);
        Object value = values.get(key);
        if (property instanceof EntryProp && value == null) {
            value = new DynamicObjectCollection(((EntryProp) property).getItemType());
            values.put(key, value);
        } else if (property instanceof BasedataProp && value instanceof Long) {
            String target = ((BasedataProp) property).getBaseEntityId();
            DynamicObject[] found = ORM.load(target, Collections.singletonList(value));
            if (found.length == 0) {
                found = new DynamicObject[] {ORM.newObject(target)};
                found[0].values.put("id", value);
            }
            value = found[0];
            values.put(key, value);
        }
        return value;
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new KDException(type.getName() + " has no property " + name);
        }
        return property;
    }

    private static Object refId(Object ref) {
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
    }

    /** 0 for none. */
    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(String.valueOf(value)).longValue();
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public String getString(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : String.valueOf(value);
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    /** False for none. */
    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value)));
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        return value == null ? null : new BigDecimal(String.valueOf(value));
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleValue getLocaleString(String path) {
        String text = getString(path);
        return text == null ? null : new LocaleValue(text);
    }
}
