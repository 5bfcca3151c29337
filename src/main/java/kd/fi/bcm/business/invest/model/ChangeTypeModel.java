/*
 * Wraps a change-type DynamicObject as a serializable value: the constructor copies id, number,
 * names, change, sequence, default flag and related change-type number, and the accessors return
 * them with fallbacks. Instances are ordered by getRealChangeType, so a type linked to another
 * sorts under that other type's number.
 */
package kd.fi.bcm.business.invest.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.jetbrains.annotations.NotNull;

public class ChangeTypeModel implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ChangeTypeModel.class);

    private long id;

    private int seq;

    private String number;

    private String commonName;

    private ILocaleString name;

    private boolean isdefault;

    private String change;

    private String relatedChangeType;

    /**
     * A null record leaves every field at its Java default (id 0, seq 0, references null). name
     * dereferences the locale string, so it needs a non-null record.
     */
    public ChangeTypeModel(DynamicObject changeTypeDy) {
        if(changeTypeDy == null){
            return;
        }
        id = changeTypeDy.getLong("id");
        number = changeTypeDy.getString("number");
        name = changeTypeDy.getLocaleString("name");
        commonName = changeTypeDy.getString("name");
        change = changeTypeDy.getString("change");
        seq = changeTypeDy.getInt("dseq");
        OrgBizChangeTypeEnum orgBizTypeEnum = OrgBizChangeTypeEnum.getEnumByValue4Rule(this.number);
        isdefault = changeTypeDy.getBoolean("isdefault");
        // A zero dseq on a default record whose number maps to an enum value takes that value's
        // default sequence. Non-default or unmapped records keep 0.
        if(this.seq == 0 && isdefault && orgBizTypeEnum != null){
            this.seq = orgBizTypeEnum.getDefaultDseq();
        }
        // Reading the number through the reference is wrapped so that any failure is only logged
        // and relatedChangeType stays null.
        try{
            relatedChangeType = changeTypeDy.getString("relatedchangetype.number");
        }catch (Throwable t){
            LOG.error(t);
        }

    }

    public long getId() {
        return this.id;
    }

    public String name() {
        // Falls back to the plain name when the localized value for the current locale is empty.
        return StringUtil.isEmptyString(this.name.getLocaleValue()) ? this.commonName : this.name.getLocaleValue();
    }

    public boolean isdefault() {
        return this.isdefault;
    }

    public String change() {
        // A null or empty change value is reported as "0".
        return StringUtil.isEmptyString(this.change) ? "0" : this.change;
    }

    public int seq() {
        return this.seq;
    }

    public String number() {
        return this.number;
    }

    public String relatedChangeType() {
        return this.relatedChangeType;
    }

    public String getRealChangeType(){
        // Only null counts as "no link"; for example, a type numbered A that is related to B
        // returns B.
        return relatedChangeType == null ? number : relatedChangeType;
    }

    public boolean GetIsdefault() {
        return this.isdefault;
    }

    /**
     * Returns this so calls can be chained.
     */
    public ChangeTypeModel setSeq(int seq) {
        this.seq = seq;
        return this;
    }

    @Override
    public int compareTo(@NotNull Object o) {
        // Two types sharing the same related type compare equal. Any argument that is not a
        // ChangeTypeModel raises a business exception.
        if(o instanceof ChangeTypeModel) {
            return getRealChangeType().compareTo(((ChangeTypeModel) o).getRealChangeType());
        }else{
            throw new KDBizException("the method param type is error of ChangeTypeModel class");
        }
    }
}
