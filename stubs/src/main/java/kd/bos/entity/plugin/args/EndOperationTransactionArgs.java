// Stand-in for the platform's operation plug-in arguments at the end of the operation's transaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class EndOperationTransactionArgs {
    private final DynamicObject[] dataEntities;

    public EndOperationTransactionArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /** The objects the operation went through. */
    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
