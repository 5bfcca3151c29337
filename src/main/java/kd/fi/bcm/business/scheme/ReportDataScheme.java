/*
 * Holds a report data scheme whose details map a dimension number to one member. Each member is
 * kept as a SimpleIDNumberTreeNode that carries one level of parent. Detail rows are resolved
 * through the model's thread-cached member tree. getSchemeDetails turns each node back into a
 * DynamicObject, loaded by id from that dimension's entity and cached per thread. toDy writes
 * "bcm_reportdata_custseting" with one detail row per non-null node, finding each dimension id
 * through the given SchemeContext.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * specail for report
 */
public class ReportDataScheme extends AbstractScheme implements Serializable {

    /**
     * Fields loaded for each member by queryDynamicObjectById.
     */
    public static final String SELECT = "id,number,name,dimension,dimension.id,dimension.number";
    private static final long serialVersionUID = -8874839354782880855L;

    public ReportDataScheme(long model, String number, Object name, boolean issys, String schemeType, DynamicObjectCollection schemedetailDys) {
        super(model, number, name, issys, schemeType);
        this.initSchemeDetailsByData(schemedetailDys);
    }

    private void initSchemeDetailsByData(DynamicObjectCollection schemedetailDys) {
        this.initSchemeDetails(schemedetailDys);
    }

    /**
     * Leaves schemeDetails null; the getters and appendSchemeDetail create an empty map when first
     * used.
     */
    public ReportDataScheme() {
    }

    public ReportDataScheme(long model, DynamicObject dy) {
        super(model, dy.getString("number"), dy.getLocaleString("name"), dy.getBoolean("issystem"), dy.getString("schemetype"));
        initSchemeDetailsByData(dy.getDynamicObjectCollection("detail"));
    }
    
    private String getModelNum() {
        // Caches the model number per thread under "ReportDataScheme_<model>", so every detail row
        // shares one lookup.
        return (String) ThreadCache.get(String.join("_", "ReportDataScheme", this.getModel() + ""), () -> MemberReader.findModelNumberById(this.getModel()));
    }

    @Override
    protected void initSchemeDetails(DynamicObjectCollection schemedetailDys) {
        if(schemedetailDys == null)
            return;
        // Fills the details only when none exist yet, so a later call with rows leaves an existing
        // map untouched. A repeated dimension number keeps the last row.
        if(this.schemeDetails == null){
            this.schemeDetails = new HashMap<>(16);

            for (DynamicObject detail : schemedetailDys) {
                String dimNum = detail.getString("dimension.number");
                long memId = detail.getLong("dimensionmember");
                this.schemeDetails.put(dimNum, covert2Simple(BcmThreadCache.findNodeById(this.getModelNum(), dimNum, memId)));
            }
        }
    }

    @Override
    public Map getSchemeDetails(){
        if(this.schemeDetails == null)
            this.schemeDetails = new HashMap<>();
        return convertIDNumberTreeNode2Dyna(this.schemeDetails);
    }

    @Override
    public void appendSchemeDetail(String key, Object node){
        if(this.schemeDetails == null)
            this.schemeDetails = new HashMap<>();

        if(node instanceof IDNumberTreeNode){
            this.schemeDetails.put(key, covert2Simple((IDNumberTreeNode)node));
        }

    }
    /**
     * Returns the live internal map, unlike getSchemeDetails.
     */
    public Map getTreeNodeSchemeDetails(){
        if(this.schemeDetails == null)
            this.schemeDetails = new HashMap<>();
        return this.schemeDetails;
    }

    /**
     * convert map elements
     */
    public static Map<String, DynamicObject> convertIDNumberTreeNode2Dyna(Map<String, SimpleIDNumberTreeNode> map){
        Map<String, DynamicObject> details = new HashMap<>(16);
        // A null map gives an empty result.
        if(map == null) return details;
        map.forEach((k, v) -> {
            details.put(k, queryDynamicObjectById(v));
        });
        return details;
    }

    /**
     * query return a dynamic object by node
     */
    public static DynamicObject queryDynamicObjectById(SimpleIDNumberTreeNode node) {
        // The thread-cache key combines dimension number, member number and id, so repeated
        // lookups of one member in a thread reuse the first load. The entity is chosen from the
        // dimension number.
        return (DynamicObject) ThreadCache.get(String.join("_", "queryDynamicObjectById", node.getDimNum(), node.getNumber(), node.getId() + ""), () -> BusinessDataServiceHelper.loadSingle(DimEntityNumEnum.getEntieyNumByNumber(node.getDimNum()),
                SELECT, new QFilter[] {new QFilter("id", "=", node.getId())}));
    }
    
    /**
     * IDNumberTreeNode convert to simple IDNumberTreeNode
     */
    public static SimpleIDNumberTreeNode covert2Simple(IDNumberTreeNode node) {
        // Copies only the direct parent, and gives that parent a null parent, so the kept chain is
        // at most two nodes deep.
        SimpleIDNumberTreeNode parent = null;
        IDNumberTreeNode treeNode = node.getParent();
        if (treeNode != null) {
            parent = new SimpleIDNumberTreeNode(treeNode.getId(), treeNode.getNumber(), treeNode.getDimNumber(), treeNode.getName(), treeNode.getModelId(), null, treeNode.isLeaf());
        }
        return new SimpleIDNumberTreeNode(node.getId(), node.getNumber(), node.getDimNumber(), node.getName(), node.getModelId(), parent, node.isLeaf());
    }

    @Override
    public DynamicObject toDy(SchemeContext schemeContext) {
        DynamicObject reportdata = BusinessDataServiceHelper.newDynamicObject("bcm_reportdata_custseting");
        reportdata.set("number", this.getNumber());
        // Prefers the localized name and falls back to the plain name.
        reportdata.set("name", this.getLocaleName() == null? this.getName() : this.getLocaleName());
        reportdata.set("model", this.getModel());
        // Stores the system flag as "1" or "0".
        reportdata.set("issystem", this.isIssys() ? "1" : "0");
        reportdata.set("sequence", this.getSeq());
        reportdata.set("schemetype", this.getSchemeType());
        reportdata.set("useorg", this.getUseOrg());
        DynamicObjectCollection details = reportdata.getDynamicObjectCollection("detail");
        this.getTreeNodeSchemeDetails().forEach((dimnumber, v) -> {
            // Dimensions mapped to null are skipped and produce no detail row.
            if(v != null) {
                DynamicObject det = details.addNew();
                // Resolves the stored dimension number, ignoring case, to the id of the Dimension
                // in the passed context.
                det.set("dimension", schemeContext.getDimensionByNumber(dimnumber.toString()).getId());
                det.set("dimensionmember", ((SimpleIDNumberTreeNode)v).getId());
            }
        });

        return reportdata;
    }
}
