/*
 * Picks the mapping-property object for a source and target product by testing their runtime types
 * in a fixed order, and the first matching branch wins. Several products match in either direction
 * paired with NG. Others match only as source with NG as target. When nothing matches, a generic
 * MappingProperty is built from the two products' classes.
 */
package kd.fi.bcm.business.integration.mapping;

public class MappingPropertyFactory {
	
	/**
	 * Neither argument may be null. instanceof on null is false, so a null falls through every
	 * branch to the fallback, where getClass throws.
	 */
	public static MappingProperty getInstance(IProduct srcPro, IProduct targPro){
		// && binds tighter than ||, so each two-line test reads as (source A and target NG) or
		// (source NG and target A), and one mapping class serves both directions.
		if(srcPro instanceof EASACCProduct && targPro instanceof NGProduct ||
				srcPro instanceof NGProduct && targPro instanceof EASACCProduct)
			return new EASACC2NGMappingProperty();
		else if(srcPro instanceof EASREPProduct && targPro instanceof NGProduct ||
				srcPro instanceof NGProduct && targPro instanceof EASREPProduct)
			return new EASREP2NGMappingProperty();
		else if(srcPro instanceof NGACCProduct && targPro instanceof NGProduct ||
				srcPro instanceof NGProduct && targPro instanceof NGACCProduct)
			return new NGACC2NGMappingProperty();
		else if(srcPro instanceof XKACCProduct && targPro instanceof NGProduct )
			return new XKACC2NGMappingProperty();
		else if(srcPro instanceof NGACC_CProduct && targPro instanceof NGProduct ||
				srcPro instanceof NGProduct && targPro instanceof NGACC_CProduct)
			return new NGACC_C2NGMappingProperty();
		else if(srcPro instanceof MIDLIBProduct && targPro instanceof NGProduct ||
				srcPro instanceof NGProduct && targPro instanceof MIDLIBProduct)
			return new MIDLIB2NGMappingProperty();
		else if(srcPro instanceof JQProduct && targPro instanceof NGProduct ||
				srcPro instanceof NGProduct && targPro instanceof JQProduct)
			return new JQ2NGMappingProperty();
		else if(srcPro instanceof NGBGModelProduct && targPro instanceof NGProduct)
			return new Model2NGMappingProperty(3,NGBGModelProduct.class);
		else if(srcPro instanceof NGFRModelProduct && targPro instanceof NGProduct)
			return new Model2NGMappingProperty(2,NGFRModelProduct.class);
		else if(srcPro instanceof NGCMModelProduct && targPro instanceof NGProduct)
			return new Model2NGMappingProperty(1,NGCMModelProduct.class);
		else if (srcPro instanceof XExtendProduct && targPro instanceof NGProduct) {
			// From this branch down, every test checks only source-to-NG; an NG source paired with
			// one of these products reaches the generic fallback.
			return new XExtend2NGMappingProperty();
	    }
		else if (srcPro instanceof DIProduct && targPro instanceof NGProduct) {
			return new DI2NGMappingProperty();
	    }else if(srcPro instanceof DIMIDProduct && targPro instanceof NGProduct){
			return new DIMID2NGMappingProperty();
		}else if(srcPro instanceof DIMIDEXProduct && targPro instanceof NGProduct){
			return new DIMIDEX2NGMappingProperty();
		}else if (srcPro instanceof DIISCEXProduct && targPro instanceof NGProduct) {
			return new DIISCEX2NGMappingProperty();
		}else if (srcPro instanceof DICMProduct && targPro instanceof NGProduct) {
			return new DICM2NGMappingProperty();
		}else if (srcPro instanceof DICMEXProduct && targPro instanceof NGProduct){
			return new DICMEX2NGMappingProperty();
		}else if(srcPro instanceof DIEPMProduct && targPro instanceof NGProduct){
			return new DIEPM2NGMappingProperty();
		}else if(srcPro instanceof DIEPMEXProduct && targPro instanceof NGProduct){
			return new DIEPMEX2NGMappingProperty();
		}else if (srcPro instanceof DIDSProduct && targPro instanceof NGProduct) {
            return new DIDS2NGMappingProperty();
        }else if (srcPro instanceof DIDSEXProduct && targPro instanceof NGProduct) {
            return new DIDSEX2NGMappingProperty();
        }
		// Fallback for unmatched pairs. For example, NGProduct as source with XKACCProduct as
		// target skips the one-way XKACC branch and lands here with those two classes.
		return new MappingProperty(srcPro.getClass(),targPro.getClass());
	}

}
