/*
 * Manages the per-model investment relation settings stored in bcm_invrelationset, which hold at
 * most the row for a model that doSave leaves behind. saveRelationParam builds a default settings
 * object through saveParamData and persists it together with the relation-type base data
 * initialisation. consumeBy and queryRelationSet read the same field list, while queryAccuracy and
 * isTotalScore read single settings with fallbacks. doSave replaces a model's row by deleting and
 * re-saving. checkShareholderHasEntityPerm is a separate guard that rejects a shareholder whose
 * entity member the current user may not access.
 */
package kd.fi.bcm.business.invest.helper;

import com.google.common.collect.Sets;

import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.upgrade.InvRelationTypeCombo2BaseDataUpgradeService;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang.StringUtils;

public class InvRelationSetHelper {

    /**
     * 保存默认参数并初始化投资关系类型基础数据
     */
    public static void saveRelationParam(long modelId) {
        // 保存参数设置
        DynamicObject inv = saveParamData(modelId,
                true, true, false, false,
                true, false, false, false);
        // The save and the base-data initialisation for this single model run in the same callback
        // passed to executeWithTXNew, so both use one transaction handle.
        PlatUtil.executeWithTXNew(txHandle -> {
            SaveServiceHelper.save(new DynamicObject[]{inv});
            new InvRelationTypeCombo2BaseDataUpgradeService().doInit(Sets.newHashSet(modelId));
        });
    }

    /**
     * Only builds an unsaved bcm_invrelationset object for the model with the eight given flags;
     * callers persist it, as saveRelationParam and doSave do.
     */
    public static DynamicObject saveParamData(long modelId,
                                              Boolean directeown,
                                              Boolean indireownsum,
                                              Boolean indireownmul,
                                              Boolean inshareeown,
                                              Boolean intrashareeown,
                                              Boolean showinvalidentity,
                                              Boolean supportruleexc,
                                              Boolean includesameparent) {
        DynamicObject invParam = BusinessDataServiceHelper.newDynamicObject("bcm_invrelationset");
        invParam.set("model", modelId);
        invParam.set("directeown", directeown);
        invParam.set("indireownsum", indireownsum);
        invParam.set("indireownmul", indireownmul);
        invParam.set("inshareeown", inshareeown);
        invParam.set("intrashareeown", intrashareeown);
        invParam.set("showinvalidentity", showinvalidentity);
        invParam.set("supportruleexc", supportruleexc);
        invParam.set("includesameparent", includesameparent);
        return invParam;
    }

    /**
     * 读取数据并执行自定义函数，无具体业务逻辑
     *
     * @param modelId  modelId
     * @param consumer 消费型函数这里只有一个对象可以执行相应内容，无返回值
     */
    public static void consumeBy(long modelId, Consumer<DynamicObject> consumer) {
        // No null check is made, so when the model has no settings row the consumer must handle
        // whatever queryOne returns for a missing row.
        DynamicObject invParams = QueryServiceHelper.queryOne("bcm_invrelationset",
                "directeown,indireownsum,indireownmul,inshareeown,intrashareeown,showinvalidentity,totalscore,accuracy,supportruleexc,includesameparent,isprintlog"
                , new QFilter[]{new QFilter("model", "=", modelId)});
        consumer.accept(invParams);
    }


    /**
     * 保存并执行自定义函数，无具体业务逻辑
     *
     * @param modelId  modelId
     * @param supplier 具体先执行自定义方法
     */
    public static void doSave(long modelId, Supplier<DynamicObject> supplier) {
        // The supplier runs before the delete, so a supplier that reads the model's current
        // settings still sees them; the delete clears every row for the model, so the save leaves
        // only the new one.
        DynamicObject invParam = supplier.get();
        DeleteServiceHelper.delete("bcm_invrelationset", new QFilter[]{new QFilter("model", "=", modelId)});
        SaveServiceHelper.save(invParam.getDataEntityType(), new DynamicObject[]{invParam});
    }

    /**
     * 控制精度
     */
    public static String queryAccuracy(long modelId) {
        DynamicObject config = QueryServiceHelper.queryOne("bcm_invrelationset", "accuracy",
                new QFilter("model", "=", modelId).toArray());
        // A missing row, or an accuracy that is empty or only spaces, yields "2"; otherwise the
        // trimmed text is returned, e.g. " 4 " becomes "4".
        return config != null && !StringUtils.isBlank(config.getString("accuracy")) ? config.getString("accuracy").trim() : "2";
    }

    public static DynamicObject queryRelationSet(long modelId) {
        return QueryServiceHelper.queryOne("bcm_invrelationset",
                "directeown,indireownsum,indireownmul,inshareeown,intrashareeown,showinvalidentity,totalscore,accuracy,supportruleexc,includesameparent,isprintlog"
                , new QFilter[]{new QFilter("model", "=", modelId)});
    }

    /**
     * 是否总得分
     */
    public static boolean isTotalScore(long modelId) {
        // The result is cached under a key built from the model id, e.g. model 100 gives
        // "100_CtrlHoldingCompanyPeekSetting", so later calls with that key reuse the first
        // lookup; no row counts as false.
        return (Boolean) ThreadCache.get(modelId + "_" + "CtrlHoldingCompanyPeekSetting",
                () -> {
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_invrelationset", "totalscore", new QFBuilder("model", "=", modelId).toArray());
                    return dynamicObject == null ? false : dynamicObject.getBoolean("totalscore");
                });
    }


    public static void checkShareholderHasEntityPerm(Long modelId, String shareholderNum) {
        //检验投资单位是否有权限
        if (ConfigServiceHelper.getBoolParam(modelId, "isValidateEntityPermForShareHolder")) {
            PermissionService instance = PermissionServiceImpl.getInstance(modelId);
            if (!instance.isAdmin()) {
                Long entityDimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
                IDNumberTreeNode entityMember = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), shareholderNum);
                // A shareholder number that matches no entity member passes without error; only
                // found members are checked.
                if (entityMember != IDNumberTreeNode.NotFoundTreeNode) {
                    // The permission check uses the member's base tree node id rather than the
                    // node found by number.
                    entityMember = entityMember.getBaseTreeNode();
                    if (instance.hasNoPerm(entityDimId, entityMember.getId())) {
                        throw new KDBizException(String.format(ResManager.loadKDString("投资单位%s无组织成员权限。", "CalculateShareRelaService_6", "fi-bcm-business", new Object[0]), shareholderNum));
                    }
                }
            }
        }
    }
}
