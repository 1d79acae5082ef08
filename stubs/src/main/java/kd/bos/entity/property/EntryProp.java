// Stand-in for the platform's entry property: a named collection of rows of their own type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.exception.KDException;

public class EntryProp extends DynamicProperty {
    private final EntityType itemType;

    public EntryProp(String name, EntityType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public EntityType getItemType() {
        return itemType;
    }

    @Override
    public Object convert(Object value) {
        if (value != null && !(value instanceof DynamicObjectCollection)) {
            throw new KDException(getName() + " takes rows");
        }
        return value;
    }
}
