/*
 * Builds the form parameter that opens the link query page of a cell. The page is modal and
 * receives the cell's trace, entity, year, period and member text as custom parameters.
 */
package kd.fi.bcm.business.linkquery;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * Builds the page that shows where a cell value came from (the formula trace of the cell).
 */
public class LinkFormulaUtil {

    /** The form of the link query of a cell. */
    public static final String FORM_ID = "bcm_linkquery";

    private LinkFormulaUtil() {
    }

    /**
     * The parameter of the link query page: the trace (JSON), the cell's entity, year and period,
     * the text of its members, whether it was asked from the entity tab, and the caller's common
     * parameters.
     */
    public static FormShowParameter getLinkQueryParameter(boolean isEntityTab, String dataTrace, String entity,
            String year, String period, Map<String, Object> commParam, String traceInfo) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        // The caption is loaded through ResManager under the key LinkFormulaUtil_0, so it can be
        // localised.
        parameter.setCaption(ResManager.loadKDString("联查", "LinkFormulaUtil_0", "fi-bcm-business", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (commParam != null) {
            // The caller's parameters are copied first, so any entry sharing a name with the keys
            // set below is overwritten by them. A null map is skipped.
            commParam.forEach(parameter::setCustomParam);
        }
        parameter.setCustomParam("isEntityTab", isEntityTab);
        parameter.setCustomParam("dataTrace", dataTrace);
        parameter.setCustomParam("entity", entity);
        parameter.setCustomParam("year", year);
        parameter.setCustomParam("period", period);
        parameter.setCustomParam("traceInfo", traceInfo);
        return parameter;
    }
}
