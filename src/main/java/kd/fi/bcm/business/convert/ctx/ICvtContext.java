/*
 * Contract that every conversion context fulfils: members, scopes and flags are read from it, and
 * converted cells are handed back through addSaveValPair, which getSaveValPairs later returns for
 * saving. The implementations in this package differ in the template they report, the process they
 * carry and whether standard conversion runs.
 */
package kd.fi.bcm.business.convert.ctx;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DChangeTypeEnum;

/**
 * What one conversion runs on: the model, the org, scenario, year and period, the source (the
 * fixed currency) and the target currency, the further member scopes, and the values converted so
 * far, to be saved into the cube.
 */
public interface ICvtContext {

    /**
     * Its number is the model passed to MemberReader lookups, as CvtDiffModel does when it maps
     * short dimension numbers.
     */
    SimpleVo getModelVo();

    SimpleVo getCvtOrgVo();

    SimpleVo getScenarioVo();

    /**
     * CvtDiffModel takes this member's number as the year of a difference cell whose left formula
     * names none.
     */
    SimpleVo getCvtYearVo();

    /**
     * CvtDiffModel takes this member's number as the period of a difference cell whose left
     * formula names none.
     */
    SimpleVo getCvtPeriodVo();

    /** The period a formula's CurrentPeriod stands for. */
    String getPrePeriod();

    /** The currency converted from. */
    SimpleVo getSrcCurrencyVo();

    /** The currency converted into. */
    SimpleVo getCvtCurrencyVo();

    /** The org the conversion belongs to: for a parent_child member, the parent. */
    String getRealOrgNum();

    String getProcess();

    Object getTemplateId();

    /**
     * The key of a BaseData, built from its four ids, is the key ExchangeQueryHelper caches rates
     * under.
     */
    BaseData getBaseData();

    String[] getMeasures();

    /** All dimensions of the converted cells. */
    String[] getSelectDimKes();

    /** The dimensions fixed for every saved cell. */
    String[] getFixDims();

    Map<String, String> getFixDim2MembNumber();

    void addScope(String dimNumber, Pair<String, String[]> scope);

    Collection<Pair<String, String[]>> getScopes();

    Object get(String key);

    void setProperty(String key, Object value);

    /** The change types that are converted. */
    String[] getExchangeTypeFilter();

    /** The audit trail member converted values are written to, or null to keep each cell's own. */
    String getConvertAudittrial();

    /** The audit trail member of conversion differences. */
    String getCvtDiffAudittrial();

    /** The EntityInputTraDif audit trail member, or null when the model has none. */
    IDNumberTreeNode getEntityInputTraDif();

    /** How the scenario's data is entered: year to date or per period. */
    DChangeTypeEnum getScenarioInputChangType();

    boolean isFirstPeriod();

    boolean isConvertAll();

    boolean isConvert4Checking();

    boolean isConvert4InvElim();

    /** Whether standard conversion runs for this context. */
    boolean willBeConvert();

    boolean checkPeriodStatusIsOpen();

    boolean checkPcFlowStatusIsSubmit();

    boolean isNeedMonitorDataStatus();

    void setNeedMonitorDataStatus(boolean needMonitorDataStatus);

    /**
     * Each pair holds a cell's member numbers and the value to be saved there, in the order they
     * were added.
     */
    List<Pair<String[], Object>> getSaveValPairs();

    /**
     * Appends one cell to the list that getSaveValPairs returns.
     */
    void addSaveValPair(Pair<String[], Object> valPair);
}
