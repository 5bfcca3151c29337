/*
 * Holds one direct holder-to-investee ratio and its isusedinvrule string, stored in
 * HoldingCalcContext.relaMap.
 */
package kd.fi.bcm.business.invest.shareholder.model;

import java.math.BigDecimal;

public class ShareRelaNode {
	
	private BigDecimal scale;
	private String isusedinvrule;
	public BigDecimal getScale() {
		return scale;
	}
	public void setScale(BigDecimal scale) {
		this.scale = scale;
	}
	public String getIsusedinvrule() {
		return isusedinvrule;
	}
	public void setIsusedinvrule(String isusedinvrule) {
		this.isusedinvrule = isusedinvrule;
	}
	
	

}
