/*
 * Adds an entry sequence number stored under "seq". Loaders sort entries by it, and writers fill
 * it from a running counter.
 */
package kd.fi.bcm.business.template.model;

/**
 * 分录对象：带分录序号的DynaEntityObject
 */
public class DynaEntryObject extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    /**
     * 分录序号，未设置时为0
     */
    public int getSeq() {
        Object seq = get("seq");
        // Any Number is accepted, so an int or a long seq value reads the same.
        return seq == null ? 0 : ((Number) seq).intValue();
    }

    public void setSeq(int seq) {
        put("seq", seq);
    }

    @Override
    protected boolean isIncludeField(Object key) {
        return super.isIncludeField(key) || "seq".equals(key);
    }
}
