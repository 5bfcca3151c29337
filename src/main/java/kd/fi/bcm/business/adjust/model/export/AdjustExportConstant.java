/*
 * Supplies the column definitions for exporting adjustment entries. Two static builders each
 * return an insertion-ordered map from a field key to a pair of a localized caption and a boolean
 * flag, so callers walk the columns in a fixed order. The base-field map holds header columns and
 * the amount-field map holds per-line money columns. The string constants give callers shared keys
 * for picking out single columns. Each call builds a new map and loads every caption again through
 * ResManager.loadKDString.
 */
package kd.fi.bcm.business.adjust.model.export;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.Pair;

public class AdjustExportConstant {

    /**
     * DEBIT_CREDIT and CVTBEFORE are used as keys in getAmountFields, so callers can find those
     * two amount columns without repeating the literals.
     */
    public static final String DEBIT_CREDIT="debit-credit";
    public static final String CVTBEFORE="cvtbefore";

    /**
     * NAME, BELONGORG, PERMISSION_NUMBER, TEMPLATECATALOG_NAME, MULTIPLECURRENCY and
     * CVTBEFORECURRENCY_NAME equal keys put by getBaseFields. BELONGORG_NUMBER and BELONGORG_NAME
     * are not keys there, since the base map uses plain "belongorg".
     */
    public static final String NAME = "name";
    public static final String BELONGORG="belongorg";
    public static final String BELONGORG_NUMBER="belongorg.number";
    public static final String BELONGORG_NAME="belongorg.name";
    public static final String PERMISSION_NUMBER="permission.number";
    public static final String TEMPLATECATALOG_NAME="templatecatalog.name";
    public static final String MULTIPLECURRENCY="multiplecurrency";
    public static final String CVTBEFORECURRENCY_NAME="cvtbeforecurrency.name";

    /**
     * 导出基础字段: 字段标识 -> (显示名称, 标志); 分录来源和来源分类的标志取 isInit
     */
    public static  Map<String, Pair<String,Boolean>> getBaseFields(boolean isInit){
        // LinkedHashMap keeps put order, and that order is the column order. The capacity is only
        // a sizing hint; all fourteen entries below still fit because the map grows as needed.
        Map<String, Pair<String,Boolean>> fields = new LinkedHashMap<>(12);
        //单据编号
        fields.put("number", Pair.onePair(ResManager.loadKDString("单据编号","AdjustBatchExportPlugin_4",
                "fi-bcm-formplugin",new Object[0]),true));
        //名称
        fields.put("name", Pair.onePair(ResManager.loadKDString("名称","AdjustBatchExportPlugin_5",
                "fi-bcm-formplugin", new Object[0]),true));
        //所属组织
        fields.put("belongorg", Pair.onePair(ResManager.loadKDString("所属组织","AdjustBatchExportPlugin_6",
                "fi-bcm-formplugin", new Object[0]),true));
        //业务类型
        fields.put("bussnesstype", Pair.onePair(ResManager.loadKDString("业务类型","AdjustBatchExportPlugin_7",
                "fi-bcm-formplugin", new Object[0]),true));
        //权限类
        fields.put("permission.number",
                Pair.onePair(ResManager.loadKDString("权限类","AdjustBatchExportPlugin_8","fi-bcm-formplugin",new Object[0]),true));
        //分录类型
        fields.put("journaltype",
                Pair.onePair(ResManager.loadKDString("分录类型","AdjustBatchExportPlugin_9","fi-bcm-formplugin",new Object[0]),true));
        //平衡类型
        fields.put("balancetype",
                Pair.onePair(ResManager.loadKDString("平衡类型","AdjustBatchExportPlugin_10","fi-bcm-formplugin",new Object[0]),true));
        //联动生成方式
        fields.put("linkcreatetype",
                Pair.onePair(ResManager.loadKDString("联动生成方式","AdjustBatchExportPlugin_11","fi-bcm-formplugin",new Object[0]),true));
        //分类
        fields.put("templatecatalog.name",
                Pair.onePair(ResManager.loadKDString("分类","AdjustBatchExportPlugin_12","fi-bcm-formplugin",new Object[0]),true));
        //说明
        fields.put("description",
                Pair.onePair(ResManager.loadKDString("说明","AdjustBatchExportPlugin_13","fi-bcm-formplugin",new Object[0]),true));
        //是否多币别
        fields.put("multiplecurrency",
                Pair.onePair(ResManager.loadKDString("是否多币别","AdjustBatchExportPlugin_14","fi-bcm-formplugin",new Object[0]),true));
        //输入币
        fields.put("cvtbeforecurrency.name",
                Pair.onePair(ResManager.loadKDString("输入币","AdjustBatchExportPlugin_15","fi-bcm-formplugin",new Object[0]),true));

        // Only these last two columns take isInit as their flag; the twelve above are always true.
        // For example, getBaseFields(false) still returns 14 entries, with entrysource and
        // sourcetype flagged false.
        fields.put("entrysource", Pair.onePair(ResManager.loadKDString("分录来源", "AdjustExportConstant_1", "fi-bcm-business", new Object[0]),isInit));
        fields.put("sourcetype", Pair.onePair(ResManager.loadKDString("来源分类", "AdjustExportConstant_2", "fi-bcm-business", new Object[0]),isInit));
        return fields;
    }

    /**
     * Builds the four per-line amount columns in fixed order: debit-credit direction, amount,
     * pre-conversion amount and rate. All four are flagged true.
     */
    public static  Map<String, Pair<String,Boolean>> getAmountFields(){
        Map<String, Pair<String,Boolean>> fields = new LinkedHashMap<>(4);
        //借贷
        fields.put(DEBIT_CREDIT, Pair.onePair(ResManager.loadKDString("借贷", "AdjustBatchExportPlugin_16",
                "fi-bcm-formplugin", new Object[0]),true));
        //金额
        fields.put("summoney", Pair.onePair(ResManager.loadKDString("金额", "AdjustBatchExportPlugin_17",
                "fi-bcm-formplugin", new Object[0]),true));
        //折算前
        fields.put(CVTBEFORE, Pair.onePair(ResManager.loadKDString("折算前", "AdjustBatchExportPlugin_18",
                "fi-bcm-formplugin", new Object[0]),true));
        //汇率
        fields.put("rate", Pair.onePair(ResManager.loadKDString("汇率", "AdjustBatchExportPlugin_19",
                "fi-bcm-formplugin", new Object[0]),true));
        return fields;
    }

}
