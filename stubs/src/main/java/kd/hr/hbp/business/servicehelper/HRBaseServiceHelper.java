// Stand-in for the HR platform's data service of one entity, on the data stand-in.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** Null when no object has that id (Long or String). */
    public DynamicObject queryOne(Object pk) {
        DynamicObject[] found = ORM.load(entityName, Collections.singletonList(pk));
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return queryOne(selectFields, filters, null);
    }

    /** The first match in that order, null when none. */
    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObject[] found = ORM.query(entityName, filters, orderBy);
        return found.length == 0 ? null : found[0];
    }

    /** Whole objects with their entries, whatever the select list; never null. */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return ORM.query(entityName, filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return ORM.query(entityName, filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return ORM.load(entityName, Arrays.asList(pks));
    }

    public DynamicObject loadDynamicObject(QFilter... filters) {
        return queryOne(null, filters, null);
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(pk);
    }

    public boolean isExists(QFilter[] filters) {
        return ORM.query(entityName, filters, null).length > 0;
    }

    public boolean isExists(Object pk) {
        return queryOne(pk) != null;
    }

    /** A new object with the metadata defaults. */
    public DynamicObject generateEmptyDynamicObject() {
        return ORM.newObject(entityName);
    }

    public void save(DynamicObject[] objects) {
        ORM.save(objects);
    }

    /** Leaves the id on the object. */
    public void saveOne(DynamicObject object) {
        ORM.save(new DynamicObject[] {object});
    }

    public void update(DynamicObject[] objects) {
        ORM.save(objects);
    }

    public void updateOne(DynamicObject object) {
        ORM.save(new DynamicObject[] {object});
    }

    public void deleteByFilter(QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject obj : ORM.query(entityName, filters, null)) {
            ids.add((Long) obj.getPkValue());
        }
        ORM.delete(entityName, ids);
    }
}
