/*
 * Fills a form's show parameters before the form is opened: the app it runs under and how it is
 * shown.
 */
package kd.fi.bcm.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * How forms of the application are opened.
 */
public class XkMergeUtils {

    private XkMergeUtils() {
    }

    /**
     * Opens the form under the app in a new tab of the main page; a view outside the main page
     * (no main view) opens it as a dialog.
     */
    public static void setMainNewTabPage(String appId, IFormView view, FormShowParameter showParameter) {
        // A null or empty app id leaves the app id already in the parameter unchanged.
        if (appId != null && !appId.isEmpty()) {
            showParameter.setAppId(appId);
        }
        showParameter.getOpenStyle().setShowType(view != null && view.getMainView() != null ? ShowType.MainNewTabPage : ShowType.Modal);
    }
}
