/*
 * Identifies an unordered pair of company strings. equals, hashCode and compareTo all treat (A, B)
 * and (B, A) as the same key, so either order finds the same entry in hash-based or sorted
 * collections. Instances come only from genKey. Both strings must be non-null, because hashing,
 * comparing and equality all dereference them.
 */
package kd.fi.bcm.business.check.model.key;

import java.io.Serializable;

/**
 * <pre>
 * 实体唯一标识
 * </pre>
 */
public class EntityKey implements Comparable<EntityKey>, Serializable {

    private static final long serialVersionUID = -398698378024526953L;
    private String mycompany;
    private String company;
    /**
     * Caches hashCode, with -1 meaning not yet computed. A hash that really equals -1 is simply
     * recomputed on each call.
     */
    private int _hashCoed = -1;

    private EntityKey(String mycompany, String company) {
        this.mycompany = mycompany;
        this.company = company;
    }

    public static EntityKey genKey(String mycompany, String company) {
        return new EntityKey(mycompany, company);
    }

    @Override
    public int compareTo(EntityKey e) {
        // A null argument sorts after this key instead of throwing.
        if (e == null) {
            return -1;
        }
        // Orders by hash, then by the text of the pair taken in sorted order, so a swapped pair compares as 0.
        int c = Integer.compare(this.hashCode(), e.hashCode());
        if (c != 0) {
            return c;
        }
        boolean thisOrdered = mycompany.compareTo(company) <= 0;
        boolean otherOrdered = e.mycompany.compareTo(e.company) <= 0;
        String thisLo = thisOrdered ? mycompany : company;
        String thisHi = thisOrdered ? company : mycompany;
        String otherLo = otherOrdered ? e.mycompany : e.company;
        String otherHi = otherOrdered ? e.company : e.mycompany;
        c = thisLo.compareTo(otherLo);
        return c != 0 ? c : thisHi.compareTo(otherHi);
    }

    public String getMycompany() {
        return mycompany;
    }

    public String getCompany() {
        return company;
    }

    @Override
    public String toString() {
        return mycompany + '&' + company;
    }

    /**
     * Puts company before mycompany, the reverse of toString. For example, mycompany "A" and
     * company "B" give "B&A".
     */
    public String getSortString() {
        return company + '&' + mycompany;
    }

    // order-independent: the smaller of the two hashes goes first
    @Override
    public int hashCode() {
        // Example: hashes 5 and 3, in either order, give 31*1+3 = 34 and then 31*34+5 = 1059.
        if (_hashCoed == -1) {
            int hashCode = 1;
            int h1 = mycompany.hashCode();
            int h2 = company.hashCode();
            hashCode = 31 * hashCode + (h1 > h2 ? h2 : h1);
            hashCode = 31 * hashCode + (h1 > h2 ? h1 : h2);
            _hashCoed = hashCode;
        }
        return _hashCoed;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EntityKey)) {
            return false;
        }
        EntityKey enitityKey = (EntityKey) o;
        return mycompany.equals(enitityKey.getMycompany()) && company.equals(enitityKey.getCompany())
                || mycompany.equals(enitityKey.getCompany()) && company.equals(enitityKey.getMycompany());
    }
}
