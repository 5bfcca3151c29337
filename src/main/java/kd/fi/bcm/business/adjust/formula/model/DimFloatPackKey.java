/*
 * Ordered dimension-to-member map that stands for one float combination. It builds a key of member
 * numbers and a display key of shortnum.member pairs. Both keys are built together on first
 * request and then cached, so entries added afterwards are not reflected in them.
 */
package kd.fi.bcm.business.adjust.formula.model;

import java.util.LinkedHashMap;
import java.util.StringJoiner;

import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;

/**
 * description: 维度浮动方案key封装
 */
public class DimFloatPackKey extends LinkedHashMap<Dimension, String> implements IFloatPackKey {

    private String key;
    private String showKey;

    @Override
    public String getKey() {
        if (key == null) {
            buildKey();
        }
        return key;
    }

    @Override
    public String getShowKey() {
        if (showKey == null) {
            buildKey();
        }
        return showKey;
    }

    /**
     * For example, members E1 and A1 under short numbers X and Y give key "E1|A1" and show key
     * "floatScope{|X.E1|Y.A1|}".
     */
    private void buildKey() {
        StringJoiner keySb = new StringJoiner("|");
        StringJoiner showKeySb = new StringJoiner("|");
        showKeySb.add("floatScope{");
        forEach((key, value) -> {
            keySb.add(value);
            showKeySb.add(String.format("%s.%s", key.getShortnum(), value));
        });
        showKeySb.add("}");
        this.key = keySb.toString();
        this.showKey = showKeySb.toString();
    }

    /**
     * Looks the dimension up by number in the thread-cached scheme; a dimension not in this map
     * gives null.
     */
    public String getMemNumByDimNum(long modelId, String dimNum) {
        return get(SchemeContext.getInstanceThreadCahce(modelId).getDimensionByNumber(dimNum));
    }
}
