/*
 * Holds one dimension of a scheme, built either from JSON through Jackson or from a dimension
 * DynamicObject. Both paths derive the member entity name from the dimension number. They mark the
 * dimension as system unless that entity is the user-defined member tree, and they default the
 * field mapping to the lower-cased number. equals compares numbers ignoring case, and member
 * numbers are loaded on demand through initDimenMembers.
 */
package kd.fi.bcm.business.scheme;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 方案中的维度对象
 *
 */
public class Dimension implements Serializable {

    private static final long       serialVersionUID = 1L;
    private String                  name;
    private String                  number;
    private Long id;
    private String fieldmapped;
    private String                  entity;
    private boolean                 issys;
    private int                     seq;
    private String                  membermodel;
    private String                  shortnum;
    private int                     signSeq;
    private DynamicObject dynamicObject;
    private Set<String>             dimensionMembers;

    /**
     * Jackson maps "id" to the id and "realfieldKey" to fieldmapped; shortnum, dynamicObject and
     * members stay null on this path.
     */
    @JsonCreator
    public Dimension(@JsonProperty("name") String name, @JsonProperty("number") String number, @JsonProperty("id") Long uqCode, @JsonProperty("realfieldKey") String fieldmapped){
        this.name = name;
        this.number = number;
        this.id = uqCode;
        this.entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(number);
        // Comparison ignores case, so an entity "BCM_UserDefinedMemberTree" also gives issys
        // false.
        this.issys = !"bcm_userdefinedmembertree".equalsIgnoreCase(entity);
        // For example, number "Entity" with a blank mapping gives "entity", which matches the
        // lower-cased sets in AdjustLayoutSetScheme. number must be non-null here, or toLowerCase
        // throws.
        this.fieldmapped = StringUtils.isBlank(fieldmapped) ? number.toLowerCase(Locale.ENGLISH) : fieldmapped;
    }

    public Dimension(DynamicObject dimension) {
        this.name = dimension.getString("name");
        this.number = dimension.getString("number");
        this.id = dimension.getLong("id");
        // Raw value only; the blank fallback is applied at the end of this constructor.
        this.fieldmapped = dimension.getString("fieldmapped");
        this.entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(number);
        this.issys = !"bcm_userdefinedmembertree".equalsIgnoreCase(entity);
        this.shortnum = dimension.getString("shortnumber");
        // Keeps the source object for getDynamicObject; JSON-built instances return null from it.
        this.dynamicObject = dimension;
        this.fieldmapped = StringUtils.isBlank(fieldmapped) ? number.toLowerCase(Locale.ENGLISH) : fieldmapped;
    }


    public String getShortnum() {
        return shortnum;
    }


    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    /**
     * 设置维度顺序
     */
	public void setSeq(int seq) {
		this.seq  = seq;
	}


	@SdkDeprecated
    public Integer getSeq() {
        return seq;
    }


    @SdkDeprecated
    public String getMembermodel() {
        return membermodel;
    }


    public void setMembermodel(String membermodel) {
        this.membermodel = membermodel;
    }


    public String getEntity() {
        return entity;
    }


    public boolean isIssys() {
        return issys;
    }


    public Set<String> getDimensionMembers() {
        return dimensionMembers;
    }


    /**
     * Loads the cached rows of this dimension's member entity that match qf and keeps only their
     * distinct numbers; getDimensionMembers returns null until this runs.
     */
    public void initDimenMembers(QFBuilder qf) {
        this.dimensionMembers = BusinessDataServiceHelper.loadFromCache(getEntity(), "number", qf.toArray()).values().stream().map(p -> p.getString("number")).collect(Collectors.toSet());

    }


    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o instanceof Dimension) {
            Dimension dimension = (Dimension) o;
            // A null number on either side throws NullPointerException here.
            return this.getNumber().equalsIgnoreCase(dimension.getNumber());
        } else {
            return false;
        }
    }


    @Override
    public int hashCode() {
        return this.getNumber().hashCode();
    }


    public String getName() {
        return name;
    }


    @SdkDeprecated
    public String getNumber() {
        return number;
    }


    @SdkDeprecated
    public Long getId() {
        return id;
    }


    @SdkDeprecated
    public String getFieldmapped() {
        return fieldmapped;
    }


    @Override
    public String toString() {
        // Only name and number are printed; id and mapping are left out.
        return "name:" + name + " number:" + number;
    }


    public void setFieldmapped(String fieldmapped) {
        this.fieldmapped = fieldmapped;
    }


    public void setSignSeq(int signSeq) {
        this.signSeq = signSeq;
    }


    public int getSignSeq() {
        return this.signSeq;
    }
}
