/*
 * Picks the query service for an integration product number. The five standard products get
 * DIDataQueryService, the five extended ones get DIExDataQueryService, and any other value,
 * including null, yields null.
 */
package kd.fi.bcm.business.integration.di.service;

import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/**
 * @description:数据查询service 工厂类
 */
public class DIDataQueryFactory {
    /**
     * The private constructor stops instantiation, since only the static lookup is used.
     */
    private DIDataQueryFactory() {
    }


    public static IDIDataQueryService getDataQueryService(String src){

        if(IntegrateProductEnum.DIProduct.getNumber().equals(src) ||
                IntegrateProductEnum.DIMIDProduct.getNumber().equals(src) ||
                IntegrateProductEnum.DICMProduct.getNumber().equals(src) ||
                IntegrateProductEnum.DIEPMMODELProduct.getNumber().equals(src) ||
                IntegrateProductEnum.DIDSMODELProduct.getNumber().equals(src)){
            return new DIDataQueryService();
        }else if(IntegrateProductEnum.DIMIDEXProduct.getNumber().equals(src) ||
                IntegrateProductEnum.DIISCEXProduct.getNumber().equals(src) ||
                IntegrateProductEnum.DICMEXTProduct.getNumber().equals(src) ||
                IntegrateProductEnum.DIEPMMODELEXProduct.getNumber().equals(src) ||
                IntegrateProductEnum.DIDSMODELEXProduct.getNumber().equals(src)){
            return new DIExDataQueryService();
        }
        // Callers must handle this null result for an unknown product number.
        return null;
    }
}
