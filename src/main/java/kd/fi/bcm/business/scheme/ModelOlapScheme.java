/*
 * Models an OLAP run scheme for one model, where member ranges are grouped by dimension and by
 * role. If runmodel is "0" (copy mode) there is a source range and a destination range; otherwise
 * there is one clear range. Each constructor first builds a SchemeContext and empty role maps,
 * then groups the "dimrange" rows into one DimensionScope per dimension and role. toDy writes a
 * "bcm_modelolap_record" object that holds a text summary from toString. Unless storagetype is
 * "0", it also writes every scope member back as a dimrange row.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class ModelOlapScheme extends AbstractScheme implements Serializable {
    /**
     * Role keys of schemeDetails. They are also the values read from and written to the
     * "dimensionproperty" column of dimrange rows: SRC and DES exist only in copy mode, CLEAR only
     * otherwise.
     */
    public static final String TYPE_SRC = "0";
    public static final String TYPE_DES = "1";
    public static final String TYPE_CLEAR = "2";

    private String storagetype;

    private SchemeContext schemeContext;

    private String detailmsg;

    private Map<String, Set<String>> resolveParams;

    /**
     * Starts as "0"; in this class it changes only through setStatus.
     */
    private String status = "0";

    /**
     * Leaves number, name and storagetype null, so the role maps stay empty; storagetype must be
     * set before isRecord or toDy is called.
     */
    public ModelOlapScheme(long model, String runmodel) {
        super(model, null,null, true,runmodel);
        initSchemeDetails();
    }

    private void initSchemeDetails() {
        this.initSchemeDetails(null);
    }

    /**
     * super runs first, so the runmodel is already set when initSchemeModel calls isCopy to choose
     * the role maps.
     */
    public ModelOlapScheme(Long model, DynamicObject modelos) {
        super(model, modelos.getString("number"), modelos.getString("name"), true, modelos.getString("runmodel"));
        this.storagetype = modelos.getString("storagetype");
        this.setRemark(modelos.getString("remark"));

        this.initSchemeDetailsForData(
                modelos.getDynamicObjectCollection("dimrange"));
    }

    private void initSchemeDetailsForData(DynamicObjectCollection schemedetailDys) {
        this.initSchemeDetails(schemedetailDys);
    }

    @Override
    protected void initSchemeDetails(DynamicObjectCollection schemedetailDys) {
        // Must run before any detail is stored, because it creates the role maps that the loop
        // below fills.
        initSchemeModel();

        if(schemedetailDys == null)
            return;

        // Groups rows by dimension number, then by role. For example, three "Entity" rows with
        // properties "0", "0", "1" give two scopes: one under "0" built from two rows, and one
        // under "1" built from one row.
        Map<String, List<DynamicObject>> schemedetails = schemedetailDys.stream().collect(Collectors.groupingBy(schemedetailDy -> schemedetailDy.getString("dimension")));
        schemedetails.forEach((dimnum, dimList) -> {
            // Matches the number case-insensitively through the context's upper-cased index.
            Dimension dimension = this.getSchemeContext().getDimensionByNumber(dimnum);
            Map<String, List<DynamicObject>> dimdetails = dimList.stream().collect(Collectors.groupingBy(dim -> dim.getString("dimensionproperty")));
            // The property value picks the role map, so only the keys created in initSchemeModel
            // hold scopes; each dimension and role pair gets a single DimensionScope.
            dimdetails.forEach((type, dimdetail) -> {
                ((Map) this.getSchemeDetails().get(type)).put(dimension, new DimensionScope(Long.toString(this.getModel()), dimension, dimdetail));
            });
        });
    }

    private void initSchemeModel() {
        // Called on each init, so it replaces any earlier context and detail maps.
        this.schemeContext = new SchemeContext(this.getModel());
        this.schemeDetails = new HashMap<>();

        if(this.isCopy()){
            this.schemeDetails.put(TYPE_SRC, new HashMap<>());
            this.schemeDetails.put(TYPE_DES, new HashMap<>());
        }else {
            this.schemeDetails.put(TYPE_CLEAR, new HashMap<>());
        }
    }

    @Override
    public DynamicObject toDy(SchemeContext schemeContext) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_modelolap_record");

        dy.set("model", this.getModel());
        dy.set("runmodel", this.getRunnmodel());
        // Stores the readable per-dimension summary produced by toString.
        dy.set("rundetails", this.toString());
        dy.set("creater", RequestContext.get().getUserId());
        dy.set("createdate", TimeServiceHelper.now());
        dy.set("number", this.getNumber());
        dy.set("storagetype", this.getStoragetype());
        dy.set("remark", this.getRemark());

        // Storagetype "0" stores only the summary header. Any other value also records the
        // modifier and name, and writes one dimrange row for each member of each scope in each
        // role.
        if(!this.isRecord()) {
            dy.set("modifier", RequestContext.get().getUserId());
            dy.set("modifydate", TimeServiceHelper.now());
            dy.set("name", this.getName());

            DynamicObjectCollection dimRange = dy.getDynamicObjectCollection("dimrange");
            this.getSchemeDetails().forEach((type, details) -> {
                ((Map<Dimension, DimensionScope>)details).forEach((dimension, detail) -> {
                    detail.getDimensionMembers().forEach(member -> {
                        DynamicObject dim = dimRange.addNew();
                        dim.set("dimension", dimension.getNumber());
                        dim.set("dimensionproperty", type);
                        dim.set("dimensionmember", member.getId());
                        dim.set("dimmembernum", member.getNumber());
                        dim.set("dimemname", detail.getDimMemNameByNum(member.getNumber()));
                        dim.set("scope", member.getScope());
                    });
                });
            });
        }


        return dy;
    }

    public boolean isCopy() {
        // Copy mode means runmodel "0", compared ignoring case; it decides which role keys exist.
        return "0".equalsIgnoreCase(this.getRunnmodel());
    }

    public boolean isRecord() {
        return this.getStoragetype().equalsIgnoreCase("0");
    }

    /**
     * The runmodel is kept in the base class as the scheme type.
     */
    public String getRunnmodel() {
        return super.getSchemeType();
    }

    public void setRunnmodel(String runnmodel) {
        this.setSchemeType(runnmodel);
    }

    public String getStoragetype() {
        return storagetype;
    }

    public SchemeContext getSchemeContext() {
        return schemeContext;
    }

    public void setResolveParams(Map<String, Set<String>> resolveParams) {
        this.resolveParams = resolveParams;
    }

    public Map<String, Set<String>> getResolveParams() {
        return this.resolveParams;
    }

    public String getDetailmsg() {
        return this.detailmsg;
    }

    public void setDetailmsg(String detailmsg) {
        this.detailmsg = detailmsg;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Walks dimensions in the context's dseq order and skips those whose source or clear scope
        // is absent or empty.
        this.getSchemeContext().getDimensions().forEach(dim -> {
            DimensionScope src = (DimensionScope) ((Map) this.getSchemeDetails().get(this.isCopy() ? TYPE_SRC : TYPE_CLEAR)).get(dim);
            if(src == null || src.isEmpty()) return;

            // Writes one line per dimension, in the form "number name：" followed by the scope's
            // number/name text.
            sb.append(dim.getNumber()).append(" ").append(dim.getName()).append('：').append(src.getNumberName());
            // Only a single-member source in copy mode also shows its target, as " --> " plus the
            // destination scope's text.
            if(this.isCopy() && src.size() == 1){
                src = (DimensionScope) ((Map) this.getSchemeDetails().get(TYPE_DES)).get(dim);
                sb.append(" --> ").append(src.getNumberName());
            }
            sb.append('\n');
        });

        return sb.toString();
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }
}
