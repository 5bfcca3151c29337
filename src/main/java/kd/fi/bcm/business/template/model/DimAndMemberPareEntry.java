/*
 * Holds one pairing of a Dimension with a Member. The pair is stored through the inherited put and
 * get under the keys "dimension" and "member", and the getters cast the values back to those
 * types.
 */
package kd.fi.bcm.business.template.model;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 维度以及维度对应的成员实体
 */
public class DimAndMemberPareEntry extends DynaEntryObject {
    private static final long serialVersionUID = 1L;

    /**
     * 维度
     *
     * @param dim 维度
     */
    public void setDimension(Dimension dim) {
        put("dimension", dim);
    }

    /**
     * 获取维度
     *
     * @return Dimension
     */
    @SdkDeprecated
    public Dimension getDimension() {
        return (Dimension) get("dimension");
    }

    /**
     * 成员
     *
     * @param member 成员
     */
    public void setMember(Member member) {
        put("member", member);
    }

    /**
     * 成员
     *
     * @return Member
     */
    public Member getMember() {
        return (Member) get("member");
    }

    /**
     * Equality is identity only, so two entries holding the same dimension and member still count
     * as different, for example when a list is searched with contains.
     */
    @Override
    public boolean equals(Object o) {
        return o == this;
    }
}
