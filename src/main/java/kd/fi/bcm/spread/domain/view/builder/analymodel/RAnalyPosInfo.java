/*
 * Describes where an analysis report area reads its data and which measure fields it has. The
 * nested SourceModel is immutable and fixed per area by the constructor, while the measure map is
 * mutable and filled by callers through its getter, so an instance is built first and populated
 * afterwards.
 */
package kd.fi.bcm.spread.domain.view.builder.analymodel;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.business.formula.enums.DataSourceTypeEnum;

/**
 * The area of an analysis report: the model its data comes from and its measure fields.
 */
public class RAnalyPosInfo {

    /** Where the data of an analysis report comes from. */
    public static class SourceModel {

        private final DataSourceTypeEnum sourceTypeEnum;
        private final String bcmShowNumber;
        private final String ebNumber;
        private final String extModel;
        private final boolean mdd;

        public SourceModel(DataSourceTypeEnum sourceTypeEnum, String bcmShowNumber, String ebNumber, String extModel,
                boolean mdd) {
            this.sourceTypeEnum = sourceTypeEnum;
            this.bcmShowNumber = bcmShowNumber;
            this.ebNumber = ebNumber;
            this.extModel = extModel;
            this.mdd = mdd;
        }

        public DataSourceTypeEnum getSourceTypeEnum() {
            return sourceTypeEnum;
        }

        /** The show number of the consolidation or report model. */
        public String getBcmShowNumber() {
            return bcmShowNumber;
        }

        public String getEbNumber() {
            return ebNumber;
        }

        /** The extend model the data comes from; null for the cube itself. */
        public String getExtModel() {
            return extModel;
        }

        /** Whether the data is multidimensional (cube) data. */
        public boolean isMDD() {
            return mdd;
        }
    }

    private final SourceModel sourceModel;
    /**
     * Keyed by field number; LinkedHashMap keeps the order fields were put in, and putting an
     * existing number again replaces its field but keeps its first place.
     */
    private final Map<String, AbstractField> measureFields = new LinkedHashMap<>(4);

    public RAnalyPosInfo(SourceModel sourceModel) {
        // Stored as given; a null source model is not rejected here.
        this.sourceModel = sourceModel;
    }

    public SourceModel getSourceModel() {
        return sourceModel;
    }

    /** The measure fields of the area, by number. */
    public Map<String, AbstractField> getMeasureFields() {
        return measureFields;
    }
}
