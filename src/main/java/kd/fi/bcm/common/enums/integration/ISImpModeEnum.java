/*
 * Pairs each write mode with its stored code, "1" for REPLACEIMPORT and "2" for MERGEIMPORT, and
 * with a localised name.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * How integrated data is written, with the code stored as the import mode: replacing what is
 * there, or merging into it.
 */
public enum ISImpModeEnum {

    REPLACEIMPORT("1", new MultiLangEnumBridge("覆盖导入", "ISImpModeEnum_0", "fi-bcm-common")),
    MERGEIMPORT("2", new MultiLangEnumBridge("合并导入", "ISImpModeEnum_1", "fi-bcm-common"));

    private final String code;

    private final MultiLangEnumBridge bridge;

    ISImpModeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * Loads the name through the bridge on every call; no text is kept on the constant.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
