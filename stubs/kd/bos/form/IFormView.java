/*
 * Stand-in for the platform's form view: the screen a plug-in works on. The platform's renderer hands
 * it in; nothing here draws.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    /** The main (portal) view holding the open tabs, or null. */
    IFormView getMainView();

    /** The view that opened this one, or null. */
    IFormView getParentView();

    /** An open view by its page id, or null. */
    IFormView getView(String pageId);

    Control getControl(String key);

    <T> T getService(Class<T> serviceClass);

    void showForm(FormShowParameter parameter);

    void activate();

    void close();

    /** Sends the actions queued on the target view along with this view's answer. */
    void sendFormAction(IFormView target);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showMessage(String title, String message, MessageTypes type);
}
