/*
 * Lists the macro function names the formula code recognises. Each constant pairs a code string
 * with a MultiLangEnumBridge that supplies its display text, loaded on request through getText.
 */
package kd.fi.bcm.business.formula.model;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 宏函数名称枚举
 * 
 */
public enum FormulaEnum {
	/**
	 * The code passed here is what getCode returns, and it may differ from name(). For example,
	 * ExcRate's code is "excrate", so lookups by name() and by getCode() are not interchangeable.
	 */
	V("V", new MultiLangEnumBridge("V公式", "FormulaEnum_1", "fi-bcm-business")),
	Inv("Inv", new MultiLangEnumBridge("", "FormulaEnum_0", "fi-bcm-business")),
	Esp("Esp", new MultiLangEnumBridge("", "FormulaEnum_1", "fi-bcm-business")),
	Bn("Bn", new MultiLangEnumBridge("平衡数", "FormulaEnum_2", "fi-bcm-business")),
	P("P", new MultiLangEnumBridge("分段函数", "FormulaEnum_3", "fi-bcm-business")),
	Gev("Gev", new MultiLangEnumBridge("拓展维成员", "FormulaEnum_4", "fi-bcm-business")),
	Lyv("Lyv", new MultiLangEnumBridge("上年期末数", "FormulaEnum_5", "fi-bcm-business")),
	Lpv("Lpv", new MultiLangEnumBridge("上期期末数", "FormulaEnum_14", "fi-bcm-business")),
	Dvb("Dvb", new MultiLangEnumBridge("按占比分配", "FormulaEnum_6", "fi-bcm-business")),
	Pn("Pn", new MultiLangEnumBridge("期数","FormulaEnum_7", "fi-bcm-business")),
	Mf("Mf", new MultiLangEnumBridge("差额项填充", "FormulaEnum_8", "fi-bcm-business")),
	Desp("Desp",new MultiLangEnumBridge("动态股比", "FormulaEnum_9", "fi-bcm-business")),
	Getinvper("Getinvper",new MultiLangEnumBridge("股比", "FormulaEnum_10", "fi-bcm-business")),
	Getinvact("Getinvact",new MultiLangEnumBridge("投资金额", "FormulaEnum_11", "fi-bcm-business")),
	ExcRate("excrate",new MultiLangEnumBridge("汇率", "FormulaEnum_12", "fi-bcm-business")),
	GetjlEntry("GetjlEntry",new MultiLangEnumBridge("分录数", "FormulaEnum_13", "fi-bcm-business"));

    /**
     * Function code as written in formulas, kept separately from the constant's Java name.
     */
    private final String code;
    private final MultiLangEnumBridge bridge;

    FormulaEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }
    
    public String getCode() {
        return code;
    }
    
    /**
     * Resolves the text through the bridge on every call rather than caching it.
     */
    public String getText() {
        return bridge.loadKDString();
    }
}
