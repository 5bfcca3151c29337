/*
 * Holds the left factor and the right expression as given; neither is checked for null here.
 */
package kd.fi.bcm.business.convert.factor;

/**
 * A cell's conversion: the converted amount (left) is what the formula (right) gives; without a
 * formula the cell is cleared.
 */
public class CvtEquation {

    private final CvtFactor left;
    private final CvtFactorExpress right;

    public CvtEquation(CvtFactor left, CvtFactorExpress right) {
        this.left = left;
        this.right = right;
    }

    public CvtFactor getLeft() {
        return left;
    }

    public CvtFactorExpress getRight() {
        return right;
    }
}
