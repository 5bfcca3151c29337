/*
 * Stand-in for the platform's form plug-in: code the platform binds to an open form.
 */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

/**
 * Only the view binding here; the platform's interface also declares the form's events, such as
 * registerListener and beforeBindData.
 */
public interface IFormPlugin {

    /** Called by the platform when it binds the plug-in to its view. */
    void setView(IFormView view);

    IFormView getView();
}
