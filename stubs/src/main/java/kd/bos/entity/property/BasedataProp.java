// Stand-in for the platform's reference property: kept as the referenced object or its id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, Long.class);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public BasedataEntityType getComplexType() {
        return (BasedataEntityType) EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    /** A DynamicObject is kept; a number or String id is kept as a Long; 0 or empty is none. */
    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObject) {
            return value;
        }
        Object id = super.convert(value);
        return id == null || (Long) id == 0L ? null : id;
    }
}
