/*
 * Creates the default extension data models for a consolidation model and links each one to its
 * extension fields and dimensions. createDefaultExtDimModel saves four model rows: three
 * intercompany models (INTR_SALE, INTR_PURCHASE, INTR_CONSOL) and one INVEST model. It then reads
 * back their ids and saves one field row per code in the static tables, numbered in table order.
 * Last, it saves an InternalCompany dimension row for each of the three intercompany models. The
 * order matters: field and dimension rows need the model ids that exist only after the first save.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.UserUtils;

public class ExtDimModelServiceHelper {

    /**
     * The three intercompany model numbers, which are the only models that get the InternalCompany
     * dimension row; INVEST is left out.
     */
    public static final List<String> DEFAULT_MODEL_NUM = Arrays.asList("INTR_SALE", "INTR_PURCHASE", "INTR_CONSOL");
    // 扩展字段编码 -> (是否必录, 是否唯一校验)
    // 内部销售
    private final static Map<String, Pair<Boolean, Boolean>> INTR_SALE;
    // 内部采购
    private final static Map<String, Pair<Boolean, Boolean>> INTR_PURCHASE;
    // 内部未实现
    private final static Map<String, Pair<Boolean, Boolean>> INTR_CONSOL;

    static {
        // Linked maps keep insertion order, and that order becomes each field's sequence, so
        // reordering these puts calls renumbers the fields; for example INTR_004 is sequence 2 of
        // INTR_SALE.
        INTR_SALE = Maps.newLinkedHashMapWithExpectedSize(3);
        INTR_SALE.put("INTR_003", Pair.onePair(true, false));
        INTR_SALE.put("INTR_004", Pair.onePair(false, false));
        INTR_SALE.put("INTR_005", Pair.onePair(false, false));

        INTR_PURCHASE = Maps.newLinkedHashMapWithExpectedSize(10);
        INTR_PURCHASE.put("INTR_001", Pair.onePair(true, true));
        INTR_PURCHASE.put("INTR_002", Pair.onePair(true, false));
        INTR_PURCHASE.put("INTR_011", Pair.onePair(false, true));
        INTR_PURCHASE.put("INTR_015", Pair.onePair(false, true));
        INTR_PURCHASE.put("INTR_016", Pair.onePair(false, true));
        INTR_PURCHASE.put("INTR_017", Pair.onePair(false, true));
        INTR_PURCHASE.put("INTR_018", Pair.onePair(false, true));
        INTR_PURCHASE.put("INTR_019", Pair.onePair(false, true));
        INTR_PURCHASE.put("INTR_020", Pair.onePair(false, true));
        INTR_PURCHASE.put("INTR_021", Pair.onePair(false, true));


        INTR_CONSOL = Maps.newLinkedHashMapWithExpectedSize(22);
        INTR_CONSOL.put("INTR_000", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_001", Pair.onePair(true, false));
        INTR_CONSOL.put("INTR_002", Pair.onePair(true, false));
        INTR_CONSOL.put("INTR_003", Pair.onePair(true, false));
        INTR_CONSOL.put("INTR_004", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_005", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_006", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_007", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_008", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_009", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_010", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_011", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_012", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_013", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_014", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_015", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_016", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_017", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_018", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_019", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_020", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_021", Pair.onePair(false, false));
    }

    /**
     * extDimBizGroupMem must be non-empty, since its first and last elements pick the groups;
     * members are matched to the tables below by their number.
     */
    public static void createDefaultExtDimModel(long modelId, DynamicObject[] extDimBizGroupMem) {
        // Index of group members by number; a duplicate number keeps the later member, and a table
        // code with no member gives a null extfield.
        Map<String, DynamicObject> extFieldMap = Maps.newHashMapWithExpectedSize(extDimBizGroupMem.length);
        for (DynamicObject obj : extDimBizGroupMem) {
            extFieldMap.put(obj.getString("number"), obj);
        }
        // The three intercompany models take the group of the first member's parent, while INVEST
        // takes the last member's; with a single member, all four share one group.
        DynamicObject extmodel1 = generateNewExtDimModelDynaObj(modelId, extDimBizGroupMem[0]);
        extmodel1.set("number", "INTR_SALE");
        extmodel1.set("name", ResManager.getLocaleString("内部销售数据模型","ExtDimModelServiceHelper_0","fi-bcm-business"));

        DynamicObject extmodel2 = generateNewExtDimModelDynaObj(modelId, extDimBizGroupMem[0]);
        extmodel2.set("number", "INTR_PURCHASE");
        extmodel2.set("name", ResManager.getLocaleString("内部采购数据模型","ExtDimModelServiceHelper_1","fi-bcm-business"));

        DynamicObject extmodel3 = generateNewExtDimModelDynaObj(modelId, extDimBizGroupMem[0]);
        extmodel3.set("number", "INTR_CONSOL");
        extmodel3.set("name", ResManager.getLocaleString("内部未实现数据模型","ExtDimModelServiceHelper_2","fi-bcm-business"));

        DynamicObject extmodel4 = generateNewExtDimModelDynaObj(modelId, extDimBizGroupMem[extDimBizGroupMem.length - 1]);
        extmodel4.set("number", "INVEST");
        // Only INVEST sets isconvert explicitly; the other three keep the entity default.
        extmodel4.set("isconvert",false);
        extmodel4.set("name", ResManager.getLocaleString("权益抵销业务数据模型","ExtDimModelServiceHelper_4","fi-bcm-business"));

        // Ids are assigned by the save, so the returned objects, not the unsaved ones, are read
        // for ids.
        DynamicObject[] extmodels = SaveServiceHelper.save(new DynamicObject[]{extmodel1, extmodel2, extmodel3, extmodel4});

        // Maps each saved model number to its new id so field and dimension rows can point at the
        // right model.
        Map<String, Long> extModelMap = Maps.newHashMapWithExpectedSize(4);
        for (DynamicObject extmodel : extmodels) {
            extModelMap.put(extmodel.getString("number"), extmodel.getLong("id"));
        }

        List<DynamicObject> extfieldmembers = new ArrayList<>(32);
        // Sequence restarts at 1 for every model, so INTR_SALE gets 1..3, INTR_PURCHASE 1..10,
        // INTR_CONSOL 1..22 and INVEST 1..38, 73 rows in all.
        int index = 1;
        for (Map.Entry<String, Pair<Boolean, Boolean>> entry : INTR_SALE.entrySet()) {
            DynamicObject field = generateNewExtModelFieldDynaObj(extModelMap.get("INTR_SALE"));
            field.set("extfield", extFieldMap.get(entry.getKey()));
            field.set("sequence", index);
            // p1 feeds the required flag and p2 the unique-check flag; INTR_003 in INTR_SALE
            // becomes required without unique check.
            field.set("isnecessary", entry.getValue().p1);
            field.set("uniquecheck", entry.getValue().p2);
            index++;
            extfieldmembers.add(field);
        }

        index = 1;
        for (Map.Entry<String, Pair<Boolean, Boolean>> entry : INTR_PURCHASE.entrySet()) {
            DynamicObject field = generateNewExtModelFieldDynaObj(extModelMap.get("INTR_PURCHASE"));
            field.set("extfield", extFieldMap.get(entry.getKey()));
            field.set("sequence", index);
            field.set("isnecessary", entry.getValue().p1);
            field.set("uniquecheck", entry.getValue().p2);
            index++;
            extfieldmembers.add(field);
        }

        index = 1;
        for (Map.Entry<String, Pair<Boolean, Boolean>> entry : INTR_CONSOL.entrySet()) {
            DynamicObject field = generateNewExtModelFieldDynaObj(extModelMap.get("INTR_CONSOL"));
            field.set("extfield", extFieldMap.get(entry.getKey()));
            field.set("sequence", index);
            field.set("isnecessary", entry.getValue().p1);
            field.set("uniquecheck", entry.getValue().p2);
            index++;
            extfieldmembers.add(field);
        }
        index=1;
        // INVEST fields come from the numbers list rather than a flag map, so every one is
        // optional and not unique-checked.
        for (String num:numbers){
            DynamicObject field = generateNewExtModelFieldDynaObj(extModelMap.get("INVEST"));
            field.set("extfield", extFieldMap.get(num));
            field.set("sequence", index);
            field.set("isnecessary", false);
            field.set("uniquecheck", false);
            index++;
            extfieldmembers.add(field);
        }
        // All 73 field rows go out in one batch typed by the first row; the list is never empty
        // because the tables are fixed and non-empty.
        SaveServiceHelper.save(extfieldmembers.get(0).getDynamicObjectType(), extfieldmembers.toArray());

        // 默认为内部往来模型添加InternalCompany维度
        QFilter qf1 = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("number", "=", "InternalCompany");
        // The model must already contain an InternalCompany dimension; only its id is loaded, and
        // the loop dereferences the result without a check.
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id", new QFilter[]{qf1, qf2});
        List<DynamicObject> dimfieldmembers = Lists.newArrayListWithExpectedSize(3);
        for (String model : DEFAULT_MODEL_NUM) {
            DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("bcm_extmodeldim");
            dim.set("extmodelid", extModelMap.get(model));
            dim.set("dimension", dimension.getLong("id"));
            // Sale and purchase models require InternalCompany and check it for uniqueness;
            // INTR_CONSOL requires it but skips the unique check.
            if(!model.equalsIgnoreCase("INTR_CONSOL")){
                dim.set("isnecessary", true);
                dim.set("uniquecheck", true);
            }else{
                dim.set("isnecessary", true);
                dim.set("uniquecheck", false);
            }
            dimfieldmembers.add(dim);
        }
        // Exactly three dimension rows, one per DEFAULT_MODEL_NUM entry, saved in one batch.
        SaveServiceHelper.save(dimfieldmembers.get(0).getDynamicObjectType(), dimfieldmembers.toArray());
    }

    /**
     * Builds an unsaved field row bound to one model id; a number missing from the id map would
     * pass null here.
     */
    private static DynamicObject generateNewExtModelFieldDynaObj(Long extModelId) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bcm_extmodelfield");
        object.set("extmodelid", extModelId);
        return object;
    }

    /**
     * 生成默认数据 newExtModelDynaObj
     */
    private static DynamicObject generateNewExtDimModelDynaObj(long modelId, DynamicObject obj) {

        // The group is the passed member's parent id, so callers choose a model's group by
        // choosing which member to pass. Creator and modifier are both the current user, and each
        // timestamp is a new Date taken at build time.
        DynamicObject extmodel = BusinessDataServiceHelper.newDynamicObject("bcm_extendsmodel");
        extmodel.set("model", modelId);
        extmodel.set("extendsgroup", obj.getLong("parent"));
        extmodel.set("description", ResManager.loadKDString("系统预置", "ExtDimModelServiceHelper_3", "fi-bcm-business"));
        extmodel.set("status", "C");
        extmodel.set("enable", "1");
        extmodel.set("creator", UserUtils.getUserId());
        extmodel.set("modifier", UserUtils.getUserId());
        extmodel.set("createtime", new Date());
        extmodel.set("modifytime", new Date());
        return extmodel;
    }
    /**
     * The 38 extension field codes attached to the INVEST model, in sequence order.
     */
    private static final List<String> numbers=Arrays.asList(
            "INV_001",
            "INV_002",
            "INV_003",
            "INV_004",
            "INV_005",
            "INV_006",
            "INV_007",
            "INV_008",
            "INV_009",
            "INV_010",
            "INV_011",
            "INV_012",
            "INV_013",
            "INV_014",
            "INV_015",
            "INV_016",
            "INV_017",
            "INV_018",
            "INV_019",
            "INV_020",
            "INV_021",
            "INV_022",
            "INV_023",
            "INV_024",
            "INV_025",
            "INV_026",
            "INV_027",
            "INV_028",
            "INV_029",
            "INV_030",
            "INV_031",
            "INV_032",
            "INV_033",
            "INV_034",
            "INV_035",
            "INV_036",
            "INV_037",
            "INV_038"
    );
}
