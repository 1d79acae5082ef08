// Stand-in for the platform's form data model: a new object of the entity its form names, with the metadata defaults.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class DataModel implements IDataModel {
    private final String entityName;
    private DynamicObject dataEntity;

    public DataModel(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public void setValue(String key, Object value) {
        getDataEntity().set(key, value);
    }

    @Override
    public DynamicObject getDataEntity() {
        if (dataEntity == null) {
            // A form naming no entity fails here with KDException.
            dataEntity = ORM.newObject(entityName);
        }
        return dataEntity;
    }
}
