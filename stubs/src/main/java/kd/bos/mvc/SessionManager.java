/*
 * Stand-in for the platform's session of open pages (kd.bos.mvc.SessionManager): finds a page's view by its page id
 * among the views of this JVM (each StandInFormView registers itself when made).
 */
package kd.bos.mvc;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private static final Set<IFormView> VIEWS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** Stand-in only: a view made for a page. */
    public static void register(IFormView view) {
        VIEWS.add(view);
    }

    /** The view of the page with this page id, or null when no such page is open. */
    public IFormView getView(String pageId) {
        synchronized (VIEWS) {
            for (IFormView view : VIEWS) {
                if (view.getPageId() != null && view.getPageId().equals(pageId)) {
                    return view;
                }
            }
        }
        return null;
    }
}
