/*
 * Copies one item's consolidation data from its own scenario into a target scenario.
 * executeService stores the item and target, then copies OLAP data for the IRpt and RAdj processes
 * through generated run scripts. After that it copies extension data rows: bcm_extenddata for
 * enabled extension models of group type "1", and bcm_extenddata_bus for group type "2". For each
 * table, matching rows already in the target scenario are deleted first. Source rows are then
 * loaded in batches, cloned with new ids and the target scenario, and saved. getInstance returns a
 * new object on each call, so the stored item and target are not shared between callers.
 */
package kd.fi.bcm.business.mergecontrol.versioned;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class DataVersionCopyService {

    /**
     * Set by executeService or the setters; every copy method reads this and targetScenario, so
     * both must be set before doExecute runs.
     */
    protected FixedItem _item;
    protected SimpleItem targetScenario;

    public static DataVersionCopyService getInstance() {
        return new DataVersionCopyService();
    }

    /**
     * Runs the whole copy synchronously; the fields keep the last item and target afterwards.
     */
    public void executeService(FixedItem item, SimpleItem targetScenario) {
        this.targetScenario = targetScenario;
        this._item = item;
        doExecute();
    }

    protected void doExecute() {
        //处理抵消RAdj IRpt
        copyElimOlapData();
        //处理合并数据 组织+内部 和合并抵消
        copyExtendData();
    }

    /**
     * 处理抵消RAdj IRpt
     */
    protected void copyElimOlapData(){
        copyProcessOlap("IRpt");
        copyProcessOlap("RAdj");
    }

    /**
     * Builds a script of the form "target scene = source scene" and limits it to the item's year,
     * period, entity numbers and the given process.
     */
    protected void copyProcessOlap(String processNumber){
        RunScriptBuilder run = new RunScriptBuilder(_item.getModel().getNumber());
        PairList<String, String> leftV = new PairList();
        leftV.addPair(PresetConstant.SCENE_DIM, targetScenario.number);
        run.appendV(leftV);
        run.appendEqualSign();
        PairList<String, String> rigthV = new PairList();
        rigthV.addPair(PresetConstant.SCENE_DIM, _item.getScenario().number);
        run.appendV(rigthV);
        run.endRunExpress();
        run.addDimensionScope(PresetConstant.FY_DIM,_item.getFy().number );
        run.addDimensionScope(PresetConstant.PERIOD_DIM, _item.getPeriod().number);
        // Entity numbers are collected into a set, so duplicate organizations in the item produce
        // one scope entry.
        Set<String> orgNumbers = _item.getOrgList().stream().map(SimpleItem::getNumber).collect(Collectors.toSet());
        run.addDimensionScope(PresetConstant.ENTITY_DIM, orgNumbers.toArray(new String[]{}));
        run.addDimensionScope(PresetConstant.PROCESS_DIM, processNumber);
        // RAdj is further limited to this model's audit-trail members whose datasource is table
        // adjustment; IRpt has no audit-trail scope.
        if("RAdj".equals(processNumber)){
            QFilter qFilter = new QFilter("datasource", "=", DataSourceEnum.TABLEADJUSTMENT.getOIndex());
            qFilter.and("model", "=", _item.getModel().getId());
            DynamicObjectCollection datasource = QueryServiceHelper.query("bcm_audittrialmembertree", "id,number", qFilter.toArray());
            // If no such members exist, the audit-trail scope is given an empty array.
            Set<String> auditTrialNumbers = datasource.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
            run.addDimensionScope(PresetConstant.AUDITTRIAL_DIM, auditTrialNumbers.toArray(new String[]{}));
        }
        run.runScript();
    }

    protected void copyExtendData(){
        Set<String> orgNumbers = _item.getOrgList().stream().map(SimpleItem::getNumber).collect(Collectors.toSet());
        String sourceSceneNumber = _item.getScenario().number;
        String targetSceneNumber = targetScenario.number;
        String yearNumber = _item.getFy().number;
        String periodNumber = _item.getPeriod().number;
        // Normal and inner extension data live in separate tables and are handled by the same
        // routine, differing only in model group type and entity name.
        List<String> normalExtModels = getCopyExtModels(_item.getModelId(), "1");
        batchCopyExtendData(_item.getModelId(),normalExtModels, "bcm_extenddata", sourceSceneNumber,yearNumber, periodNumber, orgNumbers, targetSceneNumber);

        List<String> innerExtModels = getCopyExtModels(_item.getModelId(), "2");
        batchCopyExtendData(_item.getModelId(),innerExtModels, "bcm_extenddata_bus", sourceSceneNumber,yearNumber, periodNumber, orgNumbers, targetSceneNumber);
    }

    private void batchCopyExtendData(Long modelId, List<String> extModelNumberList, String entityName, String sourceSceneNumber, String yearNumber, String periodNumber, Set<String> orgNumbers, String targetSceneNumber) {
        // An empty model list skips both the delete and the copy, leaving that table's target rows
        // untouched.
        if(!extModelNumberList.isEmpty()){
            QFilter deleteFilter = new QFilter("modelnumber", "=", MemberReader.findModelSNumberById(modelId))
                    .and("scenario", "=", targetSceneNumber).and("year", "=", yearNumber)
                    .and("period", "=", periodNumber).and("entity", "in", orgNumbers)
                    .and("datamodel", "in", extModelNumberList);
            // Existing target rows are deleted before copying, so a repeated run replaces target
            // data instead of adding duplicates. Deletes go in chunks of 10000 ids; 25000 matching
            // ids give three deletes of 10000, 10000 and 5000.
            List<Object> deleteIdList = QueryServiceHelper.queryPrimaryKeys(entityName, deleteFilter.toArray(), "id asc", -1);
            List<List<Object>> batchDeleteIdLists = batchIds(deleteIdList, 10000);
            for (List<Object> delIdList : batchDeleteIdLists) {
                QFilter deleteIdFilter = new QFilter("id", "in", delIdList);
                DeleteServiceHelper.delete(entityName, deleteIdFilter.toArray());
            }
            // Same filter as the delete, except it selects the source scenario.
            QFilter qFilter = new QFilter("modelnumber", "=", MemberReader.findModelSNumberById(modelId))
                    .and("scenario", "=", sourceSceneNumber).and("year", "=", yearNumber)
                    .and("period", "=", periodNumber).and("entity", "in", orgNumbers)
                    .and("datamodel", "in", extModelNumberList);
            List<Object> allIdList = QueryServiceHelper.queryPrimaryKeys(entityName, qFilter.toArray(), "id asc", -1);
            // This empty object is only used to obtain the entity type needed by load.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
            // Source rows are loaded and saved 5000 at a time, so at most one chunk of clones is
            // held in memory.
            List<List<Object>> batchLists = batchIds(allIdList, 5000);
            for(List<Object> batchList : batchLists){
                DynamicObject[] copyDataArray = BusinessDataServiceHelper.load(batchList.toArray(), dynamicObject.getDynamicObjectType());
                if (copyDataArray.length > 0) {
                    CloneUtils cloneUtils = new CloneUtils(true, true);
                    List<DynamicObject> copyDataList = new ArrayList<>(copyDataArray.length);
                    for(DynamicObject row : copyDataArray) {
                        DynamicObject copyRow = (DynamicObject)cloneUtils.clone(row.getDataEntityType(), row);
                        // A new global id makes the clone a new row rather than an overwrite of
                        // the source. Only id and scenario change; all other fields are copied as
                        // loaded.
                        copyRow.set("id", GlobalIdUtil.genGlobalLongId());
                        copyRow.set("scenario", targetSceneNumber);
                        copyDataList.add(copyRow);
                    }
                    // The save is skipped when the loaded chunk is empty, so copyDataList.get(0)
                    // always has an element here.
                    SaveServiceHelper.save(copyDataList.get(0).getDataEntityType(), copyDataList.toArray());
                }
            }
        }
    }

    /**
     * Splits idList into consecutive subList views of idList, not copies. For example, 12000 ids
     * with size 5000 give [0,5000), [5000,10000) and [10000,12000). An empty list yields no
     * batches, and batchSize must be positive for the loop to advance.
     */
    private List<List<Object>> batchIds(List<Object> idList, int batchSize) {
        List<List<Object>> batches = new ArrayList<>(10);
        int totalSize = idList.size();

        for (int i = 0; i < totalSize; i += batchSize) {
            int end = Math.min(i + batchSize, totalSize);
            List<Object> batch = idList.subList(i, end);
            batches.add(batch);
        }
        return batches;
    }

    public static List<String> getCopyExtModels(Long modelId, String extModelType){
        // Selects numbers of enabled extension models of the model whose extension group has the
        // given group type; enable is compared with the character '1'.
        QFilter qFilter = new QFilter("model", "=", modelId).and("enable", "=", '1').and("extendsgroup.grouptype", "=", extModelType);
        DynamicObjectCollection collection = QueryServiceHelper.query("bcm_extendsmodel", "id,number,extendsgroup.number", qFilter.toArray());
        return collection.stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    /**
     * Sets state only and runs no copy, unlike executeService.
     */
    public void setItem(FixedItem item) {
        this._item = item;
    }

    public void setTargetScenario(SimpleItem targetScenario) {
        this.targetScenario = targetScenario;
    }
}
