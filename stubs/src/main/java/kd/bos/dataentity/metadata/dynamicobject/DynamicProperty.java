// Stand-in for the platform's dynamic property: a named, typed field of an entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private EntityType parent;
    private boolean mustInput;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public EntityType getParent() {
        return parent;
    }

    public void setParent(EntityType parent) {
        this.parent = parent;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The value kept for what is set; the stand-in's data layer calls it. */
    public Object convert(Object value) {
        return value;
    }
}
