/*
 * Tells whether consolidation models have been upgraded, taking the presence of a DC member in the
 * model's currency member tree as the marker. Per-model checks and the sets of upgraded and
 * not-upgraded models are loaded once into a global cache. getUnUpgradeModels builds on
 * getUpgradesModelIds. isInWhiteList decides which bcm forms appear in WHITE_LIST.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.sdk.annotation.SdkDeprecated;

public class UpgradeStatusUtil {



    /**
     * Form ids that isInWhiteList accepts among ids starting with "bcm".
     */
    public static List<String> WHITE_LIST = Lists.newArrayList("bcm_apphome","bcm_upgrademanage","bcm_card_myvalue","bcm_upgradelog"
    ,"bcm_singlemember_rate","epbs_datasource","bcm_modelperm","bcm_modelolap_recordpage","bcm_modelcopyandtransfer","bcm_model_upload",
            "bcm_query_mainpage","bcm_query_result","bcm_debugsetting","bcm_cache_query","bcm_version_view");


    public static Boolean isModelUpgraded(long modelId) {
        // The answer for each model is cached under a key containing the model id, so the
        // existence query runs only when the node is not yet loaded.
        return (Boolean) GlobalCacheServiceHelper.getOrLoadNode("checkModelIsExistDC" + modelId, () -> {
            QFBuilder qfBuilder = new QFBuilder("model","=",modelId);
            qfBuilder.add("number","=", CurrencyEnum.DC.getNumber());
            return QueryServiceHelper.exists("bcm_currencymembertree",qfBuilder.toArray());
        });
    }

    @SdkDeprecated
    public static Set<Object> getUpgradesModelIds() {
        // Holds the model values of every DC row in the currency member tree, cached under a
        // single shared key.
        return (Set<Object>)GlobalCacheServiceHelper.getCommonCache().getOrLoad("getUpgradesModelIds", ()->{
            QFBuilder qb = new QFBuilder("number", "=", CurrencyEnum.DC.getNumber());
            DynamicObjectCollection records = QueryServiceHelper.query("bcm_currencymembertree", "id,number,model", qb.toArray());
            return DynamicObjectCollectionUtil.getFieldSet(records, "model");
        });
    }


    public static Set<Long> getUnUpgradeModels() {
        return (Set) GlobalCacheServiceHelper.getCommonCache().getOrLoad("getUnUpgradeModels", () -> {
            DynamicObjectCollection records = QueryServiceHelper.query("bcm_model"
                    , "id", new QFilter("id", "not in", getUpgradesModelIds()).toArray());
            return records.stream().map(m->m.getLong("id")).collect(Collectors.toSet());
        });
    }


    public static boolean isInWhiteList(FormShowParameter fs) {

        String formId = fs.getFormId();
        // A generic list form carries the real form id elsewhere: as the bill form id on a
        // ListShowParameter, or otherwise in the "billFormId" custom parameter.
        if("bos_list".equals(formId)){
            if(fs instanceof ListShowParameter) {
                formId = ((ListShowParameter)fs).getBillFormId();
            }else {
                formId = (String)fs.getCustomParam("billFormId");
            }
        }
        // Only non-empty ids starting with "bcm" are checked against the list. Every other form
        // id, including an empty one, returns true.
        if(StringUtils.isNotEmpty(formId) && formId.startsWith("bcm")){
            return WHITE_LIST.contains(formId);
        }
        return true;

    }
}
