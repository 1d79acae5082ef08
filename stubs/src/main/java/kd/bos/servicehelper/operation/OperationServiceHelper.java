// Stand-in for the platform's operation service: checks must-input fields and saves through the data stand-in.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;

public class OperationServiceHelper {
    /**
     * Runs "save": every object's must-input fields are checked (entry fields on each entry row);
     * all objects are saved only when none failed and the variable "op" is not "validate".
     */
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] data,
            OperateOption option) {
        // Only "save" is run here, and it checks just must-input fields. The platform's service
        // also runs the other operations an entity defines, such as submit or audit, along with
        // their validators and plugins.
        if (!"save".equals(opKey)) {
            throw new KDException("Unsupported operation: " + opKey);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        OperationResult result = new OperationResult();
        for (int i = 0; i < data.length; i++) {
            ValidateResult vr = new ValidateResult(i, null);
            for (IDataEntityProperty field : type.getAllFields().values()) {
                DynamicProperty prop = (DynamicProperty) field;
                if (prop.isMustInput() && isMissing(data[i], prop, type)) {
                    String msg = ResManager.loadKDString("请填写“%s”。", "OperationServiceHelper_0",
                            "bos-stub", prop.getName());
                    vr.getAllErrorInfo().add(new OperateErrorInfo(msg, i));
                }
            }
            if (!vr.getAllErrorInfo().isEmpty()) {
                result.getValidateResult().addValidateError(vr);
            }
        }
        String op = option == null ? null : option.getVariableValue("op");
        if (result.getValidateResult().getValidateErrors().isEmpty() && !"validate".equals(op)) {
            ORM.save(data);
            for (DynamicObject obj : data) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        }
        return result;
    }

    private static boolean isMissing(DynamicObject obj, DynamicProperty prop, MainEntityType type) {
        String entry = prop.getParent().getName();
        List<DynamicObject> rows = entry.equalsIgnoreCase(type.getName())
                ? Collections.singletonList(obj) : new ArrayList<>(obj.getDynamicObjectCollection(entry));
        for (DynamicObject row : rows) {
            Object value = row.get(prop.getName());
            if (value == null || value instanceof String && ((String) value).trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
