// Stand-in for the platform's form view: a page showing one form, its data model and the forms it opens.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    void setEnable(Boolean enable, String... keys);

    void showErrorNotification(String message);

    /** Opens the form as a new page under the parameter's page id. */
    void showForm(FormShowParameter parameter);

    FormShowParameter getFormShowParameter();

    /** The page open under that id, or null. */
    IFormView getView(String pageId);

    /** The control with that key, or null. */
    Object getControl(String key);

    /** The page service of that type, or null. */
    Object getService(Class<?> type);
}
