/*
 * Holds an extend model number and group, both set only through the constructor, plus two live
 * lists that callers fill: the columns and the float dimension numbers.
 */
package kd.fi.bcm.spread.domain.view.builder.extend;

import java.util.ArrayList;
import java.util.List;

/**
 * The extended data of an area: the extend model and group it reads, its columns by field number
 * from the area's first column on, and which of them are float dimensions.
 */
public class ExtendInfo {

    private String extModelNumber;
    private String extGroup;
    /**
     * Order matters: position i stands for the i-th column counted from the area's first one.
     */
    private final List<String> cols = new ArrayList<>(8);
    private final List<String> floatDimNums = new ArrayList<>(4);

    public ExtendInfo() {
    }

    public ExtendInfo(String extModelNumber, String extGroup) {
        this.extModelNumber = extModelNumber;
        this.extGroup = extGroup;
    }

    public String getExtModelNumber() {
        return extModelNumber;
    }

    public String getExtGroup() {
        return extGroup;
    }

    public List<String> getCols() {
        return cols;
    }

    public List<String> getFloatDimNums() {
        return floatDimNums;
    }
}
