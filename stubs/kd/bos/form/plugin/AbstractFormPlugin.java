/*
 * Stand-in for the platform's base form plug-in: keeps the view it is bound to.
 */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * No getModel or getControl here, unlike the platform's base plug-in, which offers both to its
 * subclasses.
 */
public abstract class AbstractFormPlugin implements IFormPlugin {

    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    @Override
    public IFormView getView() {
        return view;
    }

    /** The cache of the page this plug-in is bound to. */
    public IPageCache getPageCache() {
        return view.getPageCache();
    }
}
