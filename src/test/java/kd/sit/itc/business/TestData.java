package kd.sit.itc.business;

import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * What the tests share: a new in-memory database with the host's request context, and records saved
 * through the data stand-in.
 */
public class TestData {

    /** Points the data stand-in at a new in-memory database and sets user 1001 of org 1 on the thread. */
    public static RequestContext freshDatabase() {
        System.setProperty("itc.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        RequestContext context = RequestContext.getOrCreate();
        context.setUserId(1001L);
        context.setOrgId(1L);
        return context;
    }

    /** Sets the name-value pairs on the object. */
    public static DynamicObject fill(DynamicObject obj, Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            obj.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return obj;
    }

    /** A new record of the entity with those values, saved. */
    public static DynamicObject save(String entity, Object... namesAndValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject obj = fill(helper.generateEmptyDynamicObject(), namesAndValues);
        helper.saveOne(obj);
        return obj;
    }

    /** The id of a new record of the entity with those values. */
    public static long saveId(String entity, Object... namesAndValues) {
        return save(entity, namesAndValues).getLong("id");
    }
}
