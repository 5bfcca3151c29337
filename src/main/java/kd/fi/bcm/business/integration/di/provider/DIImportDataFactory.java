/*
 * Maps a product code to the import service that loads that product's data. Paired codes share one
 * service, and a code that matches no case returns null.
 */
package kd.fi.bcm.business.integration.di.provider;

import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/**
 * Description:数据集成-导数（中间表）
 */
public class DIImportDataFactory {
	private DIImportDataFactory() {

	}

	/**
	 * 根据产品获取取数服务接口
	 * 
	 * @param src
	 *            产品编码
	 * @return 取数服务接口
	 */
	public static IDIImportDataService getImportDataService(String src) {
		IDIImportDataService service = null;
		// DIEPMMODELProduct and DIEPMMODELEXProduct both use DIEPMImportDataService, and the other
		// pairs are grouped the same way.
		switch (IntegrateProductEnum.getEnumByNumber(src)) {
		case DIProduct:
		case DIISCEXProduct:
			service = new DIImportDataService();
			break;
		case DIMIDEXProduct:
		case DIMIDProduct:
			service = new DIMidImportDataService();
			break;
		case DICMProduct:
			service = new DIBcmImportDataService();
			break;
		case DICMEXTProduct:
			service = new DIBcmExtImportDataService();
			break;
		case DIEPMMODELProduct:
		case DIEPMMODELEXProduct:
			service = new DIEPMImportDataService();
			break;
		case DIDSMODELProduct:
		case DIDSMODELEXProduct:
			service = new DIDSImportDataService();
			break;
		default:
			break;
		}
		return service;
	}
}
