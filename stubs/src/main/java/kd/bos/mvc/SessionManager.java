// Stand-in for the platform's session manager: the open pages of this process, by page id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final Map<String, IFormView> VIEWS = new ConcurrentHashMap<>();

    /** Opens the view under its form show parameter's page id. */
    public static void register(IFormView view) {
        VIEWS.put(view.getFormShowParameter().getPageId(), view);
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }
}
