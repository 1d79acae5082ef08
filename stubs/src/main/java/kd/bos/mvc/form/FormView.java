// Stand-in for the platform's form view: one page with its model, enabled fields, notifications and opened forms.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final IDataModel model;
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();

    /** The form id names the entity of the model. The host opens the page with SessionManager.register. */
    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.model = new DataModel(parameter.getFormId());
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    /** The enabled state last set for the field, null when never set. */
    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    public List<String> getNotifications() {
        return notifications;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        SessionManager.register(new FormView(parameter));
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getView(String pageId) {
        return new SessionManager().getView(pageId);
    }

    @Override
    public Object getControl(String key) {
        return null;
    }

    @Override
    public Object getService(Class<?> type) {
        return null;
    }
}
