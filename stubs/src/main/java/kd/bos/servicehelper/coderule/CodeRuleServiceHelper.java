// Stand-in for the platform's code-rule service: a running number per entity from a database sequence.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class CodeRuleServiceHelper {
    /** The entity's next running number; data and org do not change it. */
    public static String getNumber(String entity, DynamicObject data, String orgId) {
        return String.valueOf(DB.nextValue("SEQ_CODERULE_" + entity));
    }
}
