// Stand-in for the platform's multi-reference property: rows whose "fbasedataid" references the target.
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class MulBasedataProp extends EntryProp {

    public MulBasedataProp(String name, EntityType itemType) {
        super(name, itemType);
    }
}
