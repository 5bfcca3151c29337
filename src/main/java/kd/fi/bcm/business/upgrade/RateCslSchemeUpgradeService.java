/*
 * Sets up a default exchange-rate consolidation scheme and a RateEntity root organization for each
 * consolidation model, then moves the model's exchange-rate entity nodes under that root. saveData
 * passes the current model to doupgrade, which first drops models whose OLAP data source is
 * missing or offline and then runs four steps in one transaction. Each step queries the database
 * again to find the models that still lack its row, so a model that already has a
 * DefaultRateScheme or RateEntity is not given a second one. The steps share no fields and pass
 * data to each other only through the rows they write.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CslSchemeEnum;

public class RateCslSchemeUpgradeService extends AbstractUpgradeService {
    /**
     * Long number of the RateEntity tree node; its children get this value, then "!", then their
     * own number, e.g. "Entity!RateEntity!E01".
     */
    private static final String ENTITY_RATE_ENTITY = "Entity!RateEntity";

    public RateCslSchemeUpgradeService(List<String> parentNumbers, String number, LocaleString name, UpgradeContext context) {
        super(parentNumbers, number, name, context);
    }

    @Override
    protected void readyUpgradeData() {
    }


    @Override
    void saveData() {
        // A new set is built here because checkOlap removes unreachable models from the set it is
        // given.
        Set<Long> modelId = new HashSet<>(1);
        modelId.add(context.getModelId());
        doupgrade(modelId);
    }



    /**
     * The given set is changed in place: checkOlap removes models whose model row or OLAP data
     * source fails, and the later steps see only the models that remain. A failure is rethrown as
     * an unchecked RuntimeException after the transaction is marked for rollback.
     */
    public void doupgrade(Set<Long> models) {
        //过滤OLAP连接不可用的模型
        this.checkOlap(models);
        // The steps run in this order because updateOrgCslscheme looks up the DefaultRateScheme
        // and RateEntity rows created by updateRateView and addRateRoot, and addRateRootToOlap
        // picks the models that have no RateEntity row before addRateRoot makes it. Any exception
        // marks the transaction for rollback, which undoes the database writes of every step.
        try (TXHandle handle = TX.required()) {
            try {
                this.updateRateView(models);
                this.addRateRootToOlap(models);
                this.addRateRoot(models);
                this.updateOrgCslscheme(models);
            } catch (Exception e) {
                handle.markRollback();
                throw new RuntimeException(e);
            }
        }

    }


    /**
     * Adds a DefaultRateScheme consolidation-scheme row for every model that lacks one and places
     * it under that model's root scheme. Example: for models {1, 2} where only model 1 already has
     * DefaultRateScheme, ids becomes [2], and one row is saved with the id of model 2's root
     * scheme as parent; if model 2 has no root row, map.get gives null for the parent.
     */
    private void updateRateView(Set<Long> models) {
        QFilter qf = new QFilter("number", "in", new String[]{"DefaultRateScheme", "root"}).and("model", "in", models);
        DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_cslscheme", "id,model,number", new QFilter[]{qf});
        List<Long> ids = new ArrayList<>(models);
        HashMap<Long,Long> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : dyc) {
            if("DefaultRateScheme".equals(dynamicObject.getString("number"))){
                // getLong returns a primitive long, which cannot narrow to the int index overload,
                // so remove boxes it and deletes the model id by value.
                ids.remove(dynamicObject.getLong("model"));
                continue;
            }
            if("root".equals(dynamicObject.getString("number"))){
                map.put(dynamicObject.getLong("model"),dynamicObject.getLong("id"));
            }
        }
        DynamicObject[] dynamicObjects = new DynamicObject[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
            obj.set("number", "DefaultRateScheme");
            obj.set("name", CslSchemeEnum.DefaultRate.getName());
            obj.set("model", ids.get(i));
            // The scheme is tied to the model's Entity dimension, which MemberReader looks up.
            obj.set("dimension", MemberReader.getDimensionIdByNum(ids.get(i), "Entity"));
            obj.set("isleaf",1);
            obj.set("isenable",CslSchemeEnum.DefaultRate.isIsenable());
            obj.set("nodetype",CslSchemeEnum.DefaultRate.getNodetype());
            obj.set("level",CslSchemeEnum.DefaultRate.getLevel());
            obj.set("longnumber",CslSchemeEnum.DefaultRate.getLongnumber());
            obj.set("islegalorgview",1);
            obj.set("parent",map.get(ids.get(i)));
            obj.set("creater",1L);
            obj.set("modifier",1L);
            obj.set("createdate",BCMConstant.PRESET_CREATE_TIME);
            obj.set("modifytime",BCMConstant.PRESET_CREATE_TIME);
            dynamicObjects[i] = obj;
        }
        SaveServiceHelper.save(dynamicObjects);
    }


    /**
     * For each model with no RateEntity tree node, creates the RateEntity member and a level-2
     * tree node for it under the model's Entity tree node. The tree node is flagged as an
     * exchange-rate node, so updateOrgCslscheme later loads it and uses it as the new parent.
     */
    private void addRateRoot(Set<Long> models) {
        QFilter qf = new QFilter("number", "=", "RateEntity").and("model", "in", models);
        DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_entitymembertree", "id,model", new QFilter[]{qf});
        List<Long> ids = new ArrayList<>(models);
        for (DynamicObject dynamicObject : dyc) {
            ids.remove(dynamicObject.getLong("model"));
        }
        List<DynamicObject> dynamicList = new ArrayList<>(10);

        for (int i = 0; i < ids.size(); i++) {
            DynamicObject rateRootMember = BusinessDataServiceHelper.newDynamicObject("bcm_entitymember");
            // Default fields for the organization member are filled before the explicit values
            // below, so the later set calls override any field the two have in common.
            DimensionServiceHelper.initDimensionDyObjectWithOrg(rateRootMember);
            rateRootMember.set("name", ResManager.loadKDString("默认汇率根组织","RateCslSchemeUpgradeService_0","fi-bcm-business",new Object[0]));
            rateRootMember.set("number", "RateEntity");
            rateRootMember.set("model", ids.get(i));
            QFilter qFilter = new QFilter("model", "=", ids.get(i));
            qFilter.and("number", "=", "Entity");
            // The member and its tree node share the id of the model's Entity dimension.
            DynamicObject col = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{qFilter});
            rateRootMember.set("dimension", col.get("id"));
            rateRootMember.set("status", "C");
            rateRootMember.set("enable", "1");
            rateRootMember.set("createtime",BCMConstant.PRESET_CREATE_TIME);
            rateRootMember.set("modifytime", BCMConstant.PRESET_CREATE_TIME);
            rateRootMember.set("creator", 1L);
            rateRootMember.set("modifier", 1L);

            // The member is written at once rather than batched, so it already exists when the
            // tree node below refers to it through the member field.
            BusinessDataWriter.save(rateRootMember.getDynamicObjectType(), new Object[]{rateRootMember});
            DynamicObject rateTree = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
            rateTree.set("status", "C");
            rateTree.set("enable", "1");
            rateTree.set("createtime", BCMConstant.PRESET_CREATE_TIME);
            rateTree.set("modifytime",BCMConstant.PRESET_CREATE_TIME);
            rateTree.set("model", ids.get(i));
            rateTree.set("dimension", col.get("id"));
            QFilter filter1 = new QFilter("model", "=", ids.get(i)).and("number", "=", "Entity");
            // The parent is the model's Entity tree node, which matches the Entity!RateEntity long
            // number and level 2.
            DynamicObject entity = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "id,name", new QFilter[]{filter1});
            rateTree.set("parent", entity);
            rateTree.set("level", 2);
            rateTree.set("member", rateRootMember);
            rateTree.set("storagetype", "4");
            rateTree.set("isleaf", false);
            rateTree.set("longnumber", ENTITY_RATE_ENTITY);
            rateTree.set("number", "RateEntity");
            rateTree.set("name", ResManager.loadKDString("汇率组织","RateCslSchemeUpgradeService_1","fi-bcm-business",new Object[0]));
            rateTree.set("issysmember", 1);
            //汇率
            rateTree.set("isexchangerate", true);
            rateTree.set("dseq", 1000);
            rateTree.set("creator", 1L);
            rateTree.set("modifier", 1L);
            dynamicList.add(rateTree);
        }
        // All new tree nodes are saved in one batch after the loop.
        SaveServiceHelper.save(dynamicList.toArray(new DynamicObject[dynamicList.size()]));
    }

    /**
     * Creates a RateEntity member under Entity in the OLAP cube named by the model's number, only
     * for models that have no RateEntity tree node yet.
     */
    private void addRateRootToOlap(Set<Long> models) {
        QFilter qf = new QFilter("number", "=", "RateEntity").and("model", "in", models);
        DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_entitymembertree", "id,model", new QFilter[]{qf});
        List<Long> ids = new ArrayList<>(models);
        for (DynamicObject dynamicObject : dyc) {
            ids.remove(dynamicObject.getLong("model"));
        }
        for (int i = 0; i < ids.size(); i++) {
            QFilter qFilter1 = new QFilter("id", "=", ids.get(i));
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number,name", new QFilter[]{qFilter1});
            OlapServiceHelper.createMember(model.getString("number"), "Entity", "RateEntity", 5, "Entity");
        }

    }

    /**
     * Loads every entity tree node in the models that is flagged as an exchange-rate node and
     * finds each model's RateEntity node. For models that have one, it moves the other flagged
     * nodes directly under it, points the flagged nodes at the model's DefaultRateScheme and gives
     * a first change record to nodes that have none. All loaded nodes are saved, including those
     * of models with no RateEntity node, which stay as they were loaded.
     */
    private void updateOrgCslscheme(Set<Long> models) {
        QFilter qFilter = new QFilter("model", "in", models);
        QFilter qFilter2 = new QFilter("ISEXCHANGERATE", "=", String.valueOf('1'));
        DynamicObject[] eneitys = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,createtime,cslscheme,model,number,parent,level,longnumber," +
                "bizchangerds.bizmodifytime,bizchangerds.bizmodifier,bizchangerds.bizeffdate,bizchangerds.changetype"
                , new QFilter[]{qFilter, qFilter2});
        Map<Long, Long> parentIds = new HashMap<>(16);
        for (DynamicObject eneity : eneitys) {
            if ("RateEntity".equals(eneity.getString("number"))) {
                // The map is keyed by model id; if a model had several RateEntity nodes, the last
                // one loaded would become the parent.
                parentIds.put(eneity.getLong("model.id"), eneity.getLong("id"));
            }
        }
        QFilter qf2 = new QFilter("number", "=", "DefaultRateScheme").and("model", "in", models);
        DynamicObjectCollection cslschemes = QueryServiceHelper.query("bcm_cslscheme", "id,model", new QFilter[]{qf2});
        // The record type is taken from the first node, so an empty load result returns here.
        if (eneitys.length == 0) {
            return;
        }
        DynamicObjectType entityType = eneitys[0].getDynamicObjectCollection("bizchangerds").getDynamicObjectType();
        for (DynamicObject entity : eneitys) {
            // Nodes of models without a RateEntity node are skipped and keep their loaded values.
            if (parentIds.get(entity.getLong("model.id")) == null) {
                continue;
            }
            if(!"RateEntity".equals(entity.getString("number"))){
                // Example: node E01 becomes Entity!RateEntity!E01 at level 3 under RateEntity,
                // while the RateEntity node itself keeps its own parent and level.
                entity.set("longnumber", ENTITY_RATE_ENTITY+"!"+entity.getString("number"));
                entity.set("parent", parentIds.get(entity.getLong("model.id")));
                entity.set("level", 3);
            }

            // Each node takes the id of the DefaultRateScheme row of its own model; if there are
            // several such rows, the last one in the query result wins.
            for (DynamicObject cslscheme : cslschemes) {
                if (entity.getLong("model.id") == cslscheme.getLong("model")) {
                    entity.set("cslscheme", cslscheme.getLong("id"));
                }
            }
            // RateEntity and RatePreset get no change record. Every other node without one gets a
            // record with change type 1 and modifier 1, whose modify time and effective date are
            // both the node's own createtime.
            if (entity.getDynamicObjectCollection("bizchangerds").size() < 1 && !"RateEntity".equals(entity.getString("number"))
                    && !"RatePreset".equals(entity.getString("number"))) {
                // The row type comes from the first loaded node, so every new record is built with
                // the bizchangerds entry type.
                DynamicObject tmpData = new DynamicObject(entityType);
                tmpData.set("bizmodifytime", entity.getDate("createtime"));
                tmpData.set("bizmodifier", 1L);
                tmpData.set("bizeffdate", entity.getDate("createtime"));
                tmpData.set("changetype", 1);
                entity.getDynamicObjectCollection("bizchangerds").add(tmpData);

            }
        }
        SaveServiceHelper.save(eneitys);
    }

    /**
     * Removes from the given set, in place, each model whose bcm_model row is missing or whose
     * data source fails checkConnection. Removal goes through the iterator so the set can shrink
     * while it is being walked. doupgrade relies on this removal and ignores the returned set,
     * which is the same object.
     */
    private Set<Long> checkOlap(Set<Long> models) {
        for(Iterator<Long> iterator = models.iterator(); iterator.hasNext();){
            Long modelId = iterator.next();
            DynamicObject modelDyn = QueryServiceHelper.queryOne("bcm_model", "number,datasource", new QFilter[]{new QFilter("id", "=", modelId)});
            if(modelDyn == null ||!this.checkConnection(modelDyn.getLong("datasource"))){
                iterator.remove();
            }
        }
        return models;
    }

    private boolean checkConnection(long datasourceId){
        QFilter idFilter = new QFilter("id", "=", datasourceId);
        DynamicObject dyn = QueryServiceHelper.queryOne("epbs_datasource", "serveraddress,port,username,password", new QFilter[]{idFilter});
        if(dyn == null){
            return false;
        }
        String serveraddress = dyn.getString("serveraddress");
        String port = dyn.getString("port");
        String username = dyn.getString("username");
        String password = dyn.getString("password");
        String conn = "http://" + serveraddress + ":" + port + "/bos-olap-webserver/services/httpolap";
        return OlapServiceHelper.checkIsOnline(conn, username, password);
    }
}
