// Stand-in for the platform's query entity type: the fields of the entity it reads, under its own name.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QueryEntityType extends MainEntityType {
    private final String baseEntityName;

    public QueryEntityType(String name, MainEntityType base) {
        super(name);
        this.baseEntityName = base.getName();
        for (DynamicProperty property : base.getProperties()) {
            if (!"id".equals(property.getName())) {
                addProperty(property);
            }
        }
    }

    public String getBaseEntityName() {
        return baseEntityName;
    }
}
