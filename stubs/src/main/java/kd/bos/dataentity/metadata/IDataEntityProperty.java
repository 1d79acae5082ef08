// Stand-in for the platform's entity property interface.
package kd.bos.dataentity.metadata;

import kd.bos.entity.EntityType;

public interface IDataEntityProperty {
    String getName();

    /** The entity type, or entry type, that holds the property. */
    EntityType getParent();
}
