/*
 * Holds each preset catalog's id as text, its number and its localised name. getIdList turns the
 * ids into Long values in declaration order.
 */
package kd.fi.bcm.common.enums.datasource;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The preset catalogs of integration data sources (bcm_datasourcecatalog), with their fixed ids
 * and numbers. ROOT holds the others.
 */
public enum DatasourceCatalogEnum {

    ROOT("1", "root", new MultiLangEnumBridge("数据源", "DatasourceCatalogEnum_0", "fi-bcm-common")),
    GL("2", "GL", new MultiLangEnumBridge("总账", "DatasourceCatalogEnum_1", "fi-bcm-common")),
    FAST_REPORT("3", "FastReport", new MultiLangEnumBridge("轻分析报表", "DatasourceCatalogEnum_2", "fi-bcm-common")),
    CUSTOM("4", "Custom", new MultiLangEnumBridge("自定义", "DatasourceCatalogEnum_3", "fi-bcm-common"));

    /**
     * Ids are digits held as text, so Long.valueOf in getIdList succeeds. An id containing other
     * characters would throw NumberFormatException there.
     */
    private final String id;

    private final String number;

    private final MultiLangEnumBridge bridge;

    DatasourceCatalogEnum(String id, String number, MultiLangEnumBridge bridge) {
        this.id = id;
        this.number = number;
        this.bridge = bridge;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    /** The ids of all the catalogs. */
    public static List<Long> getIdList() {
        // Sized to the number of constants, so building the list never resizes. ROOT comes first,
        // giving [1, 2, 3, 4].
        List<Long> ids = new ArrayList<>(values().length);
        for (DatasourceCatalogEnum e : values()) {
            ids.add(Long.valueOf(e.id));
        }
        return ids;
    }
}
