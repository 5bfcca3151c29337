/*
 * Batch V formula over dimension float scopes. It turns its "dim.member" parameters into lookup
 * keys: getFixedDimKey builds a "|"-joined member key for a chosen list of fixed dimensions, and
 * getConvertKey builds an entity, process, currency triple. splitStr is the shared parser for
 * both.
 */
package kd.fi.bcm.business.formula.model.adjust;

import com.google.common.base.Joiner;

import java.util.List;

import kd.fi.bcm.business.adjust.formula.model.DimFloatScopePackage;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Description 批量V特殊解析
 *
 */
public class BatchVFormula extends BatchFormula<DimFloatScopePackage> {
    /**
     * Member numbers indexed by each dimension's sign sequence. The array is sized to the scheme's
     * dimension count and filled once on the first getFixedDimKey call.
     */
    private Object [] paramItems;

    /**
     * Later calls reuse the cached array, so a different sctx or changed parameters after the
     * first call are not picked up. Parameters whose short number matches no dimension are
     * skipped.
     */
    public String getFixedDimKey(SchemeContext sctx, List<Dimension> fixedDimensionList) {
        if(this.paramItems == null){
            this.paramItems = new Object[sctx.getDimensions().size()];
            for (ParamItem p : getParamList()) {
                String[] arrays = splitStr(p.toString());
                Dimension dimension = sctx.getDimensionByShortNum(arrays[0]);
                if(dimension != null){
                    this.paramItems[dimension.getSignSeq()] = arrays[1];
                }
            }
        }

        // Members appear in fixedDimensionList order. A dimension with no parameter yields a null
        // slot, which Joiner rejects.
        return Joiner.on("|").join(
                fixedDimensionList.stream().map(dim -> paramItems[dim.getSignSeq()]).toArray());
    }

    @Override
    public void putChildValue(String childKey, Object value) {
        super.putChildValue(childKey, value);
    }

    @Override
    public String getName() {
        return "BATCHV";
    }

    /**
     * A missing dimension leaves its slot empty. For example, parameters naming only the entity E1
     * give "E1,,".
     */
    public String getConvertKey() {
        String entityNum="", processNum="", currencyNum="";
        for (ParamItem p : getParamList()) {
            String[] strArr = splitStr(p.toString());
            if (DimTypesEnum.ENTITY.getShortNumber().equals(strArr[0])) {
                entityNum = strArr[1];
            }else if(DimTypesEnum.PROCESS.getShortNumber().equals(strArr[0])){
                processNum = strArr[1];
            }else if(DimTypesEnum.CURRENCY.getShortNumber().equals(strArr[0])){
                currencyNum = strArr[1];
            }
        }
        return String.join(",",entityNum,processNum,currencyNum);
    }

    /**
     * Splits at the first dot only, so "X.a.b" gives ["X", "a.b"]; input without a dot gives an
     * empty array. A process member spelled "arpt" in any letter case is normalised to "ARPT".
     */
    public static String[] splitStr(String param){
        param = param.trim();
        int first = param.indexOf('.');
        if (first == -1) return new String[0];
        String dim = param.substring(0, first);
        String member = param.substring(first + 1);
        if (DimTypesEnum.PROCESS.getShortNumber().contentEquals(dim) && "ARPT".equalsIgnoreCase(member)) {
            member = "ARPT";
        }
        return new String[]{dim, member};
    }
}
