/*
 * Holds, for one dimension, its number, its id and the member ranges an upload scheme keeps. The
 * list starts empty, and setMemberScope turns null into a fresh empty list, so getMemberScope can
 * be iterated without a null check. The getter returns the live list, so adding to it changes the
 * bean.
 */
package kd.fi.bcm.common.erp.upload;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of a dimension that an upload scheme takes: member ranges (a member and its range).
 */
public class ErpUploadMemberScopeBean {

    private String dimension;
    private Long dimensionId;
    private List<MemberScope> memberScope = new ArrayList<>();

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public List<MemberScope> getMemberScope() {
        return memberScope;
    }

    public void setMemberScope(List<MemberScope> memberScope) {
        this.memberScope = memberScope == null ? new ArrayList<>() : memberScope;
    }

    /** A member and its range (a RangeEnum value). */
    public static class MemberScope {

        /**
         * Primitive fields take 0 when the JSON lacks them, so a missing member id reads as 0
         * rather than null.
         */
        private long memberId;
        private int scope;

        public long getMemberId() {
            return memberId;
        }

        public void setMemberId(long memberId) {
            this.memberId = memberId;
        }

        public int getScope() {
            return scope;
        }

        public void setScope(int scope) {
            this.scope = scope;
        }
    }
}
