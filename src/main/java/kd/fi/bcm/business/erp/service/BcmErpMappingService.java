/*
 * Stores and reloads the receive mappings kept in bcm_erp_receivemapping for one target model and
 * strategy. saveMapping replaces them: it first deletes every row for the model and strategy, then
 * writes the given receive models in chunks. For each model it copies the target id, number and
 * parent from whichever ReceiveModel subtype it is. getMapping does the reverse for one entity
 * number. It rebuilds the subtype from the row's strategy number and adds the target's current
 * modify time, which it reads from the target entity's own table. The two methods share only the
 * table, so a save followed by a get returns the newly saved set and nothing that was there
 * before.
 */
package kd.fi.bcm.business.erp.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.fi.bcm.business.erp.transform.model.DimReceiveModel;
import kd.fi.bcm.business.erp.transform.model.ListReceiveModel;
import kd.fi.bcm.business.erp.transform.model.ReceiveModel;
import kd.fi.bcm.business.erp.transform.model.TreeReceiveModel;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.twotier.BcmERPMappingViewEnum;
import kd.fi.bcm.computing.util.BatchProcessHelper;

public class BcmErpMappingService {

    /**
     * Single shared instance returned by getInstance; the class has no mutable fields, so callers
     * can share it freely.
     */
    private static final BcmErpMappingService mappingService = new BcmErpMappingService();

    /**
     * Entity name of the mapping table; BcmErpReceiveMappingService reads the same table by this
     * literal name.
     */
    public static final String BCM_ERP_RECEIVEMAPPING = "bcm_erp_receivemapping";


    public static BcmErpMappingService getInstance() {
        return mappingService;
    }

    /**
     * The delete runs before any save, so an empty receiveModels list leaves the model and
     * strategy with no mapping rows at all.
     */
    public <T extends ReceiveModel> void saveMapping(long tarModelId, String strategyNum, List<T> receiveModels) {
        DeleteServiceHelper.delete(BCM_ERP_RECEIVEMAPPING, new QFilter("model", "=", tarModelId).and("strategynumber", "=", strategyNum).toArray());
        // The list is handed to BatchProcessHelper with a chunk size of 5000; each chunk e becomes
        // its own object list and is written with a single save call.
        BatchProcessHelper.batchConsume(receiveModels, 5000, e -> {
            List<DynamicObject> dynamicObjectList = new ArrayList<>(e.size());
            for (T receiveModel : e) {
                DynamicObject dynamicObject = DynamicObjectUtils.newDynamicObject(BCM_ERP_RECEIVEMAPPING);
                dynamicObject.set("model", tarModelId);
                dynamicObject.set("strategynumber", strategyNum);
                // Default entity number; for tree models of the Entity dimension it may be
                // overwritten below.
                dynamicObject.set("entitynumber", receiveModel.getEntityNum());
                dynamicObject.set("srcid", receiveModel.getId());
                dynamicObject.set("srcnumber", receiveModel.getNumber());
                // The target fields come from different getters per subtype; a model of any other
                // subtype is saved without tarid, tarnumber or tarparentid.
                if (receiveModel instanceof ListReceiveModel) {
                    dynamicObject.set("tarnumber", ((ListReceiveModel) receiveModel).getTarNumber());
                    dynamicObject.set("tarid", ((ListReceiveModel) receiveModel).getReceiveId());
                } else if (receiveModel instanceof TreeReceiveModel) {
                    dynamicObject.set("tarid", ((TreeReceiveModel) receiveModel).getReceiveId());
                    dynamicObject.set("tarnumber", ((TreeReceiveModel) receiveModel).getReceiveNumber());
                    dynamicObject.set("tarparentid", ((TreeReceiveModel) receiveModel).getTarParentId());
                    // Entity-dimension tree rows whose source number starts with "TempScheme" are
                    // stored under bcm_cslscheme. That is the entity number getOrgSchemeIdMapping
                    // in BcmErpReceiveMappingService filters on to read their parent ids.
                    if (SysDimensionEnum.Entity.getMemberTreemodel().equals(receiveModel.getEntityNum()) &&
                            receiveModel.getNumber().startsWith("TempScheme")) {
                        dynamicObject.set("entitynumber", "bcm_cslscheme");//入库表写成bcm_cslscheme;
                    }
                } else if (receiveModel instanceof DimReceiveModel) {
                    dynamicObject.set("tarid", ((DimReceiveModel) receiveModel).getTarId());
                    dynamicObject.set("tarnumber", ((DimReceiveModel) receiveModel).getTarNumber());
                }
                // These fields are set after the type branch, so every subtype carries them.
                dynamicObject.set("optype", receiveModel.getOpType());
                dynamicObject.set("modifyuser", receiveModel.getModifyUser());
                dynamicObject.set("modifytime", receiveModel.getModifyTime());
                dynamicObjectList.add(dynamicObject);
            }
            SaveServiceHelper.save(dynamicObjectList.toArray((new DynamicObject[]{})));
        });
    }

    /**
     * Returns an empty list when no row matches. Otherwise it returns one model per row, in query
     * order.
     */
    public List<ReceiveModel> getMapping(long tarModelId, String strategyNum, String entityNumber) {
        QFilter mappingFilter = new QFilter("model", "=", tarModelId).and("strategynumber ", "=", strategyNum)
                .and("entitynumber ", "=", entityNumber);
        DynamicObjectCollection query = QueryServiceHelper.query(BCM_ERP_RECEIVEMAPPING,
                "strategynumber,entitynumber,srcid,srcnumber,tarnumber,tarid,tarparentid,optype", mappingFilter.toArray());
        List<ReceiveModel> list = new ArrayList<>(query.size());
        if (!query.isEmpty()) {
            // Distinct target ids are gathered so that all modify times can be fetched in one
            // query instead of one query per row.
            Set<Long> allTarIdSet = query.stream().map(r -> r.getLong("tarid")).collect(Collectors.toSet());
            // Entity numbers may have the form table#dimension (as built for custom dimensions in
            // getBcmERPMappingMemberIds). Only the table part can be queried, so it is cut here.
            // The mapping filter above has already run with the full value.
            if (entityNumber.contains("#")) {
                String[] split = entityNumber.split("#");
                entityNumber = split[0];
            }
            boolean isPropertyEntity = BcmERPMappingViewEnum.DIM_PROPERTY.getStrategyNumber().equals(strategyNum);
            //补充map修改时间
            Map<Long, Date> idToModifyTimeMap = new HashMap<>(16);
            //属性无修改时间
            if (!isPropertyEntity) {
                // Target ids that no longer exist in the target table get no map entry, so their
                // models end up with a null modify time.
                DynamicObjectCollection allTarEntities = QueryServiceHelper.query(entityNumber, "id,modifytime", new QFilter("id", "in", allTarIdSet).toArray());
                for (DynamicObject obj : allTarEntities) {
                    // The first time seen for an id is kept; later duplicates are ignored.
                    if (!idToModifyTimeMap.containsKey(obj.getLong("id"))) {
                        idToModifyTimeMap.put(obj.getLong("id"), obj.getDate("modifytime"));
                    }
                }
            }

            for (DynamicObject dyn : query) {
                ReceiveModel treeReceiveModel;
                String str = dyn.getString("strategynumber");
                // The filter fixes the strategy, so every row takes the same branch. Property and
                // member strategies become TreeReceiveModel, the dimension strategy becomes
                // DimReceiveModel, and anything else becomes ListReceiveModel.
                if (str.equals(BcmERPMappingViewEnum.DIM_PROPERTY.getStrategyNumber()) || str.equals(BcmERPMappingViewEnum.MEMBER.getStrategyNumber())) {
                    treeReceiveModel = new TreeReceiveModel(dyn.getLong("srcid"), dyn.getString("srcnumber"), "");
                    ((TreeReceiveModel) treeReceiveModel).setTarParentId(dyn.getLong("tarparentid"));
                    ((TreeReceiveModel) treeReceiveModel).setReceiveId(dyn.getLong("tarid"));
                    ((TreeReceiveModel) treeReceiveModel).setReceiveNumber(dyn.getString("tarnumber"));
                    // For the property strategy the map was never filled, so the modify time is
                    // left unset.
                    if (!isPropertyEntity) {
                        ((TreeReceiveModel) treeReceiveModel).setModifyTime(idToModifyTimeMap.getOrDefault(dyn.getLong("tarid"), null));
                    }
                    addOtherField(dyn, treeReceiveModel);
                } else if (str.equals(BcmERPMappingViewEnum.DIMENSION.getStrategyNumber())) {
                    treeReceiveModel = new DimReceiveModel(dyn.getLong("srcid"), dyn.getString("srcnumber"), "");
                    ((DimReceiveModel) treeReceiveModel).setTarId(dyn.getLong("tarid"));
                    // Dimension models get only the target id; no target number or modify time is
                    // restored.
                    addOtherField(dyn, treeReceiveModel);
                } else {
                    treeReceiveModel = new ListReceiveModel(dyn.getLong("srcid"), dyn.getString("srcnumber"), "");
                    ((ListReceiveModel) treeReceiveModel).setTarNumber(dyn.getString("tarnumber"));
                    ((ListReceiveModel) treeReceiveModel).setReceiveId(dyn.getLong("tarid"));
                    if (!isPropertyEntity) {
                        ((ListReceiveModel) treeReceiveModel).setModifyTime(idToModifyTimeMap.getOrDefault(dyn.getLong("tarid"), null));
                    }
                    addOtherField(dyn, treeReceiveModel);
                }
                list.add(treeReceiveModel);
            }
        }
        return list;
    }

    /**
     * Copies the fields common to all subtypes. Status is derived from optype: "3" gives status
     * "2", and every other value gives "1".
     */
    private void addOtherField(DynamicObject dyn, ReceiveModel treeReceiveModel) {
        treeReceiveModel.setEntityNum(dyn.getString("entitynumber"));
        String opType = dyn.getString("optype");
        treeReceiveModel.setOpType(opType);
        if (opType.equals("3")) {
            treeReceiveModel.setStatus("2");
        } else {
            treeReceiveModel.setStatus("1");
        }
    }

}
