/*
 * Tells whether a currency code is one of the three fixed transaction currencies kept in an
 * unmodifiable list.
 */
package kd.fi.bcm.business.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 交易公允币种判断工具。
 */
public class CurrencyTool {

	/**
	 * 交易公允币种：EC,PC,DC
	 */
	public static final List<String> TRANS_CURRENCY = Collections
			.unmodifiableList(Arrays.asList("EC", "PC", "DC"));

	/**
	 * 是否交易公允币种
	 * 
	 * @param currencyNum 币种编码
	 * @return 是否为EC,PC,DC之一
	 */
	@SdkDeprecated
	public static boolean isTransCurrency(String currencyNum) {
		// Exact, case-sensitive match. A null code gives false.
		return TRANS_CURRENCY.contains(currencyNum);
	}

}
