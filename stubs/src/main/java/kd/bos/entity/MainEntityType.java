// Stand-in for the platform's main entity type.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The fields of the header and of its entries by name, keys left out. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty property : getProperties()) {
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                for (DynamicProperty entryField : ((EntryProp) property).getItemType().getProperties()) {
                    if (!"id".equals(entryField.getName())) {
                        fields.put(entryField.getName(), entryField);
                    }
                }
            } else if (!"id".equals(property.getName())) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
