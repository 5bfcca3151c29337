/*
 * Serializable base for model-bound schemes. It holds identity (model, number, plain and localized
 * name), system flag, type, sequence, using org and remark, plus a raw detail map that is created
 * lazily. Subclasses fill details through initSchemeDetails and turn the scheme into a
 * DynamicObject through toDy(SchemeContext), while the no-arg toDy passes a null context. Name
 * lookups prefer the localized value whenever one is set.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;

public abstract class AbstractScheme implements Serializable {

    private static final long serialVersionUID = -2079843762012129449L;

    private Long         model;
    private String       number;
    private String       name;
    private OrmLocaleValue localeName;
    protected int          seq;
    private Boolean      issys;
    private String       schemeType;
    protected String useOrg;
    /** 备注描述 **/
    private String remark;


    protected Map         schemeDetails;

    public AbstractScheme() {};

    /**
     * An OrmLocaleValue is kept as localeName and its text copied into name. Any other non-null
     * value goes through String.valueOf, and null leaves name null. For example,
     * AdjustCvtCurrencyScheme passes "", giving name "".
     */
    public AbstractScheme(Long model, String number, Object name, Boolean issys, String schemeType) {
        this.model = model;
        this.number = number;
        if(name instanceof OrmLocaleValue){
            this.localeName = (OrmLocaleValue)name;
            this.name = localeName.toString();
        } else if (name != null) {
        	this.name = String.valueOf(name);
        }
        this.schemeType = schemeType;
        this.issys = issys;
    }


    /**
     * Subclass hook that builds the scheme's details from its detail rows.
     */
    protected abstract void initSchemeDetails(DynamicObjectCollection schemeDetailDys);


    /**
     * 返回方案单据
     * @param dimCtx
     */
    public abstract DynamicObject toDy(SchemeContext dimCtx);


    /**
     * 自用方案
     */
    public DynamicObject toDy() {
        // Subclass implementations of toDy(SchemeContext) must accept a null context for this
        // self-use path.
        return toDy(null);
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setSchemeType(String schemeType) {
        this.schemeType = schemeType;
    }

    public String getUseOrg() {
        return useOrg;
    }

    public void setUseOrg(String useOrg) {
        this.useOrg = useOrg;
    }

    public int getSeq() {
        return seq;
    }

    public String getNumber() {
        return this.number;
    }

    public  String getName() {
        // Once localeName is set it wins, so setName has no visible effect on this getter until
        // localeName is cleared.
        return localeName == null ? this.name : localeName.toString();
    }

    public OrmLocaleValue getLocaleName() {
        return localeName;
    }

    public void setLocaleName(OrmLocaleValue localeName) {
        this.localeName = localeName;
    }

    public String getSchemeType() {
        return schemeType;
    }

    /**
     * Unboxes the Long field, so on an instance made with the no-arg constructor this throws
     * NullPointerException until setModel is called.
     */
    public long getModel() {
        return model;
    }

    /**
     * Unboxes issys, with the same NullPointerException risk as getModel when the field was never
     * set.
     */
    public boolean isIssys() {
        return issys;
    }

    /**
     * Creates the map on first access, so callers never see null; setSchemeDetails(null) just
     * brings back this lazy creation.
     */
    public Map getSchemeDetails() {
        if (schemeDetails == null) {
            schemeDetails = new HashMap<>();
        }
        return schemeDetails;
    }

    public void appendSchemeDetail(String key, Object node) {
    }


    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRemark() {
        return remark;
    }

    public void setSchemeDetails(Map schemeDetails) {
        this.schemeDetails = schemeDetails;
    }


    /**
     * Delegates the dimension-to-id conversion to AdjustmentServiceHelper so subclasses share one
     * rule.
     */
    protected Long transformDimid(DynamicObject dim, String key) {
        return AdjustmentServiceHelper.transformDimid(dim, key);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setModel(long model) {
        this.model = model;
    }

    public void setIssys(boolean issys) {
        this.issys = issys;
    }
}
