/*
 * Loads a stored working paper template into the key-value store it inherits. Each optional field
 * is read only when the object's entity type declares it, so partially loaded objects still load.
 * The getters then read those keys back with defaults. The catalog is kept as an object when it is
 * loaded with the template; otherwise it is rebuilt from its id on demand.
 */
package kd.fi.bcm.business.adjust.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.TemplateCatalog;

/**
 * An adjustment working paper template (bcm_papertemplate): besides what every adjustment
 * template has, the process, balance and currency settings its adjustments get, its catalog and
 * the catalog of the adjustments it makes.
 */
public class RptAdjustTemplateModel extends AdjustTemplateModel {

    private static final long serialVersionUID = 1L;

    private static final String PROCESS = "process";
    private static final String MULTIPLE_CURRENCY = "multiplecurrency";
    private static final String CVT_BEFORE_CURRENCY = "cvtbeforecurrency";
    private static final String LINK_CREATE_TYPE = "linkcreatetype";
    private static final String ADJUST_CATALOG = "adjustcatalog";
    private static final String TEMPLATE_CATALOG_OBJ = "templatecatalogobj";
    private static final String APPLY_RATE_CVT_SET_SCHEMES = "isapplyratecvtsetschemes";

    public RptAdjustTemplateModel() {
        // Sets the entity the model belongs to at construction, before any loading.
        setDataEntityNumber("bcm_papertemplate");
    }

    @Override
    public void loadDynaObj2Model(DynamicObject dyna) {
        // Runs the inherited loading first; the keys below are added on top of what it stored.
        super.loadDynaObj2Model(dyna);
        put(PROCESS, numberOf(dyna, PROCESS));
        // Falls back to "0" both when the field is absent and when it holds null, so
        // getMultiplecurrency never sees null from a loaded object.
        put(MULTIPLE_CURRENCY, has(dyna, MULTIPLE_CURRENCY) && dyna.getString(MULTIPLE_CURRENCY) != null
                ? dyna.getString(MULTIPLE_CURRENCY) : "0");
        put(CVT_BEFORE_CURRENCY, idOf(dyna, CVT_BEFORE_CURRENCY));
        put(LINK_CREATE_TYPE, has(dyna, LINK_CREATE_TYPE) ? dyna.getString(LINK_CREATE_TYPE) : null);
        put(ADJUST_CATALOG, idOf(dyna, ADJUST_CATALOG));
        put(APPLY_RATE_CVT_SET_SCHEMES, has(dyna, APPLY_RATE_CVT_SET_SCHEMES) && dyna.getBoolean(APPLY_RATE_CVT_SET_SCHEMES));
        // The catalog is kept only when it arrived as an object. A bare id or a null leaves the
        // key unset, and getTemplateCatalog then rebuilds the catalog from its id.
        if (has(dyna, "templatecatalog") && dyna.get("templatecatalog") instanceof DynamicObject) {
            DynamicObject catalogDy = dyna.getDynamicObject("templatecatalog");
            TemplateCatalog catalog = new TemplateCatalog();
            catalog.setId(catalogDy.getLong("id"));
            catalog.setNumber(catalogDy.getString("number"));
            catalog.setName(catalogDy.getString("name"));
            put(TEMPLATE_CATALOG_OBJ, catalog);
        }
    }

    /**
     * Checks the entity type's declared properties, not the value, so a field that exists but
     * holds null still counts as present.
     */
    private static boolean has(DynamicObject dyna, String field) {
        return dyna.getDataEntityType().getProperties().containsKey(field);
    }

    private static String numberOf(DynamicObject dyna, String field) {
        if (!has(dyna, field)) {
            return null;
        }
        Object value = dyna.get(field);
        // A referenced object gives its number; otherwise the stored value is taken as the number
        // itself.
        return value instanceof DynamicObject ? ((DynamicObject) value).getString("number") : (String) value;
    }

    /**
     * Gives 0 for a missing field, a null, or a value that is neither an object nor a number, so
     * the stored key always holds a long.
     */
    private static long idOf(DynamicObject dyna, String field) {
        if (!has(dyna, field)) {
            return 0L;
        }
        Object value = dyna.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /** The process number the adjustments are made in. */
    public String getProcess() {
        return get(PROCESS);
    }

    /** "1" when the adjustments keep amounts in several currencies. */
    public String getMultiplecurrency() {
        return get(MULTIPLE_CURRENCY, "0");
    }

    /** The balance type of the adjustments (1: must balance, 2: need not). */
    public int getBalancetype() {
        // Reads the inherited balance type text. Null or empty gives 1; otherwise the text is
        // parsed, so "2" gives 2 and a non-numeric value throws NumberFormatException.
        String balanceType = getBalanceType();
        return balanceType == null || balanceType.isEmpty() ? 1 : Integer.parseInt(balanceType);
    }

    /** The currency amounts are entered in before conversion (0: none). */
    public long getCvtBeforeCurrencyId() {
        return get(CVT_BEFORE_CURRENCY, 0L);
    }

    /** Whether the conversion schemes apply to the adjustments made. */
    public boolean isApplyRateCvtSetSchemes() {
        return Boolean.TRUE.equals(get(APPLY_RATE_CVT_SET_SCHEMES));
    }

    public String getLinkCreateType() {
        return get(LINK_CREATE_TYPE);
    }

    /** The catalog the made adjustments are filed in. */
    public Long getAdjustCatalogId() {
        return get(ADJUST_CATALOG, 0L);
    }

    /** The template the adjustments are made from: this one. */
    public long getTemplateId() {
        return getId();
    }

    /** The template's own catalog (empty when it has none). */
    public TemplateCatalog getTemplateCatalog() {
        // A catalog built here carries only the id, which is 0 when none is set; its number and
        // name stay unset.
        TemplateCatalog catalog = get(TEMPLATE_CATALOG_OBJ);
        if (catalog == null) {
            catalog = new TemplateCatalog();
            Long catalogId = getTemplateCatalogId();
            catalog.setId(catalogId == null ? 0L : catalogId);
        }
        return catalog;
    }

    @Override
    public String getCommonDataEntityNumber() {
        return "bcm_papertemplate.commembentry";
    }

    @Override
    public String getSpreadDataEntityNumber() {
        return "bcm_papertemplate.spreadmembentry";
    }
}
