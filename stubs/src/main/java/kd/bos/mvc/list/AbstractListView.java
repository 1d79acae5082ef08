// Stand-in for the platform's list view: a plain view of a list page, with its list control "billlistap".
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;

public abstract class AbstractListView extends FormView {
    private final String entityTypeId;
    private final BillList billList;
    // The stand-in's pages carry no plug-ins, so there are no listeners to attach.
    private final IFormController controller = () -> { };

    protected AbstractListView(FormShowParameter parameter, String entityTypeId, BillList billList) {
        super(parameter);
        this.entityTypeId = entityTypeId;
        this.billList = billList;
    }

    /** The entity whose rows the list shows. */
    public String getEntityTypeId() {
        return entityTypeId;
    }

    @Override
    public Object getControl(String key) {
        return "billlistap".equals(key) ? billList : super.getControl(key);
    }

    @Override
    public Object getService(Class<?> type) {
        return type == IFormController.class ? controller : super.getService(type);
    }
}
