/*
 * Adds the source measure to OLAP save commands and sets the read-only expression of measure
 * metadata. Both addSourceMeasure overloads and checkIsSetSource first ask isSourceMeasureOn,
 * which reads the model's issourcemeasure flag once and keeps it in the common cache by model
 * number, so later saves of the same model do not query again. addSourceMeasure always writes the
 * given source when the flag is on, while checkIsSetSource fills in the report-entry source only
 * when the save carries none.
 */
package kd.fi.bcm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;

/**
 * The source measure (where a value came from) and the lock of measures in OLAP commands. A model
 * keeps the source measure when its issourcemeasure is on.
 */
public class OlapCommandUtil {

    /** The property of a measure's metadata that makes it read-only while it holds. */
    private static final String READONLY_EXPRESSION = "readonlyExpression";
    /**
     * An expression that holds for every cell, so a measure given it is read-only everywhere.
     */
    private static final String ALWAYS = "1=1";

    private OlapCommandUtil() {
    }

    private static boolean isSourceMeasureOn(String modelNum) {
        // The cache key joins the model number and the flag name, so each model has its own entry;
        // the loader runs only when the key is missing, and a model that is not found loads as
        // false.
        Boolean on = GlobalCacheServiceHelper.getCommonCache().getOrLoad(modelNum + "#issourcemeasure", () -> {
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "issourcemeasure",
                    new QFilter("number", "=", modelNum).toArray());
            return model != null && model.getBoolean("issourcemeasure");
        });
        // Comparing with Boolean.TRUE turns a null from the cache into off.
        return Boolean.TRUE.equals(on);
    }

    /** Writes the source with the values of the save, when the model keeps sources. */
    public static void addSourceMeasure(String modelNum, SaveCommandInfo info, OlapSourceEnum source) {
        addSourceMeasure(modelNum, info, source.getType());
    }

    /** Writes the source (an OlapSourceEnum type) with the values of the save, when the model keeps sources. */
    public static void addSourceMeasure(String modelNum, SaveCommandInfo info, long sourceType) {
        if (isSourceMeasureOn(modelNum)) {
            info.addConstMeasure(FacTabFieldDefEnum.FIELD_SOURCE.getField(), sourceType);
        }
    }

    /** A save without a source gets the source of report entry, when the model keeps sources. */
    public static void checkIsSetSource(String modelNum, SaveCommandInfo info) {
        String source = FacTabFieldDefEnum.FIELD_SOURCE.getField();
        // A source already sent as a measure column or as a const measure is kept, so an explicit
        // source is never overwritten; F1 only fills the gap.
        if (isSourceMeasureOn(modelNum) && !info.getMeasures().contains(source) && !info.getConstMeasures().containsKey(source)) {
            info.addConstMeasure(source, OlapSourceEnum.F1.getType());
        }
    }

    /** Makes the measure read-only (lock) or writable again. */
    public static void setReadonlyExpression(MetadataCommandInfo cmd, boolean lock) {
        cmd.getProperties().set(READONLY_EXPRESSION, lock ? ALWAYS : "");
    }
}
