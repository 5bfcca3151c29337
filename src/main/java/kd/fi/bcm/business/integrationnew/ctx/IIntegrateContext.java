/*
 * Contract for the state one integrate service works with during a single run. It covers the fixed
 * target coordinates as id and number pairs, the source coordinates recorded later, a free-form
 * parameter bag, the scheme's mappings grouped for matching, and the map that collects matched
 * values per mapped row. Mapping data comes through getters, so an implementation may read it on
 * first use.
 */
package kd.fi.bcm.business.integrationnew.ctx;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedMembItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.common.Pair;

/**
 * What one integrate service run of a scheme, org, currency and period works on: the target
 * model members, the scheme's mappings, custom parameters, and the matched result.
 */
public interface IIntegrateContext {

    /**
     * Each coordinate is a Pair of id (p1) and number (p2).
     */
    Pair<Long, String> getModel();

    Pair<Long, String> getSchema();

    Pair<Long, String> getCurrency();

    Pair<Long, String> getScene();

    Pair<Long, String> getFy();

    Pair<Long, String> getPeriod();

    Pair<Long, String> getOrg();

    /**
     * The source org, period and currency that the target ones map to; set by the data provider.
     */
    Pair<Long, String> getMapOrg();

    /**
     * The setters let the source coordinates be recorded after the context exists; in
     * IntegrateContext the getters give null until then.
     */
    void setMapOrg(Pair<Long, String> mapOrg);

    Pair<Long, String> getMapPeriod();

    void setMapPeriod(Pair<Long, String> mapPeriod);

    Pair<Long, String> getMapCurrency();

    void setMapCurrency(Pair<Long, String> mapCurrency);

    <T> T getCustomParam(String key);

    <T> void putCustomParam(String key, T val);

    /**
     * The combined mappings of the scheme, one group per dimension mapping.
     */
    List<MappedGroup> getCombineMappedGroup();

    /**
     * The combined mappings whose source is a formula.
     */
    List<MappedGroup> getFormulaMappedGroup();

    /**
     * Dimension relations of the scheme: the single pairs plus the dimensions used by combined and
     * special mappings.
     */
    DimMappedRelation getMappedRelation();

    /**
     * The mapped dimension with this id; in IntegrateContext null when no mapping of the scheme
     * names it.
     */
    MappedDimItem getMappedDimItemById(long dimId);

    /**
     * Default members of the source dimensions, by dimension id.
     */
    Map<Object, DimMappedRelation.DimAndDefValRela> getSourceDefaultValsMap();

    /**
     * Default members of the target dimensions, by dimension id.
     */
    Map<Object, DimMappedRelation.DimAndDefValRela> getTargetDefaultValsMap();

    /**
     * The values matched per mapped row.
     */
    Map<MappedRow, ValueList> getResult();

    /**
     * Member cache of the target model, shared for the whole run.
     */
    MembMsgCache getMemsCache();

    /**
     * True when the target member has children in the model.
     */
    boolean isNonLeafMemb(MappedMembItem memb);

    /**
     * The report templates of the run with all their versions; null when the run has none.
     */
    Set<Long> getAllVersionTemplateIds();

    /**
     * The service class this context was built for.
     */
    Class<? extends AbstractIntegrateService> getServiceClass();
}
