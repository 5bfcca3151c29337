/*
 * Holds one shared instance per product code in a static map built when the class loads, and
 * returns it on lookup. An unknown code gets the instance stored under DEFALUT. The same instance
 * goes to every caller that asks for a code.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.HashMap;
import java.util.Map;

public class ProductFactory {

	/**
	 * Anonymous HashMap subclass filled by an instance initializer; it declares serialVersionUID
	 * because HashMap is Serializable.
	 */
	private static final Map<String, IProduct> products = new HashMap<String, IProduct>(){
		private static final long serialVersionUID = 1L;
		//初始化产品
		{
			put("NG", new NGProduct());
			put("NGACC", new NGACCProduct());
			put("NGACC-C", new NGACC_CProduct());
			put("MIDLIB", new MIDLIBProduct());
			put("EASACC", new EASACCProduct());
			put("EASREP", new EASREPProduct());
			put("DEFALUT", new DefaultProduct());
			put("JQ", new JQProduct());
			// JQ and JQONLINE each get their own JQProduct object, but they share a class, so they
			// pass through the same mapping branches.
			put("JQONLINE", new JQProduct());
			put("NGBGMODEL", new NGBGModelProduct());
			put("NGFRMODEL", new NGFRModelProduct());
			put("NGCMMODEL", new NGCMModelProduct());
			put("XEXTEND", new XExtendProduct());
			put("DI", new DIProduct());
			put("DI_MID", new DIMIDProduct());
			put("DI_MID_EX", new DIMIDEXProduct());
			put("DI_ISC_EX", new DIISCEXProduct());
			put("DI_CM", new DICMProduct());
			put("DI_CMEXT", new DICMEXProduct());
			put("DI_EPMMODEL", new DIEPMProduct());
			put("DI_EPMMODEL_EX", new DIEPMEXProduct());
			put("DI_DSMODEL", new DIDSProduct());
			put("DI_DSMODEL_EX", new DIDSEXProduct());
			put("KGACC", new XKACCProduct());
		};
	};
	
	public static IProduct getInstance(String product) {
		// A missing code, or a null one (HashMap accepts null keys), returns null here and falls
		// back to the default; for example, getInstance("XYZ") yields the DefaultProduct.
		IProduct iProduct =  products.get(product);
		//未获取到对应的数据集成处理类
		if (iProduct == null)
			//获取默认的处理类
			iProduct =  products.get("DEFALUT");
		return iProduct;
	}
	
}
