/*
 * Carries one dimension-member line of a check template entry as a plain bean. It resolves the
 * member's number on demand through the platform's query service, from either the defined-property
 * value table or the member table named by the dimension's membermodel field.
 */
package kd.fi.bcm.business.check.entrydetail;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对账模板分录上的一个维度成员明细：维度、成员（或自定义属性值）、范围与正负号。
 */
public class CheckTmplEntryDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long entryId;
    private Long dimensionId;
    private Long memberTreeId;
    private String sign;
    private int scope;
    private int seq;
    private boolean cust;
    private String number;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getMemberTreeId() {
        return memberTreeId;
    }

    public void setMemberTreeId(Long memberTreeId) {
        this.memberTreeId = memberTreeId;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public int getScope() {
        return scope;
    }

    /**
     * Null is stored as 0 because the field is a primitive int; setSeq does the same.
     */
    public void setScope(Integer scope) {
        this.scope = scope == null ? 0 : scope;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq == null ? 0 : seq;
    }

    public boolean isCust() {
        return cust;
    }

    public void setCust(boolean cust) {
        this.cust = cust;
    }

    /**
     * 成员编码：自定义属性值取属性值表，否则取维度的成员表；读一次后记住。
     */
    public String getNumber() {
        // No query runs when memberTreeId is null or 0. A number once found is kept, but a lookup
        // that finds nothing leaves number null, so the queries run again on the next call.
        if (number == null && memberTreeId != null && memberTreeId != 0L) {
            String entity = null;
            if (cust) {
                entity = "bcm_definedpropertyvalue";
            } else if (dimensionId != null) {
                // For a normal member this takes two queries: the dimension row gives the entity
                // name of its member table, then that entity is queried by memberTreeId; a missing
                // dimension row or a null dimensionId leaves the number null.
                DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel",
                        new QFilter("id", "=", dimensionId).toArray());
                entity = dim == null ? null : dim.getString("membermodel");
            }
            if (entity != null) {
                DynamicObject member = QueryServiceHelper.queryOne(entity, "number", new QFilter("id", "=", memberTreeId).toArray());
                number = member == null ? null : member.getString("number");
            }
        }
        return number;
    }
}
