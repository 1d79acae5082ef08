// Stand-in for the platform's form data model: the data entity a form page edits.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    void setValue(String key, Object value);

    /** The page's data; throws KDException when it cannot be loaded. */
    DynamicObject getDataEntity();
}
