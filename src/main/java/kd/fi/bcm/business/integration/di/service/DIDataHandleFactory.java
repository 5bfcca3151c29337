/*
 * Maps an integration product number to the data-handle service that builds its working tables,
 * creating a new instance on every call.
 */
package kd.fi.bcm.business.integration.di.service;

import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

public class DIDataHandleFactory {

    /**
     * The private constructor leaves the static factory method as the only entry point.
     */
    private DIDataHandleFactory() {}

    /**
     * Gets data handle service.
     *
     * @param src the src
     * @return the data handle service
     */
    public static IDIDataHandleService getDataHandleService(String src) {
        // Each branch calls equals on the enum number, so a null src matches no branch.
        if (IntegrateProductEnum.DIProduct.getNumber().equals(src)) {
            return new DIDataHandleService();
        } else if (IntegrateProductEnum.DIMIDProduct.getNumber().equals(src)) {
            return new DIMidDataHandleService();
        } else if (IntegrateProductEnum.DIISCEXProduct.getNumber().equals(src)) {
            return new DIIscExDataHandleService();
        } else if (IntegrateProductEnum.DIMIDEXProduct.getNumber().equals(src)) {
            return new DIMidExDataHandleService();
        } else if (IntegrateProductEnum.DICMProduct.getNumber().equals(src)) {
            return new DIModelDataHandleService();
        } else if (IntegrateProductEnum.DICMEXTProduct.getNumber().equals(src)) {
            return new DIModelExDataHandleService();
        } else if (IntegrateProductEnum.DIEPMMODELProduct.getNumber().equals(src)){
            return new DIEPMDataHandleService();
        } else if (IntegrateProductEnum.DIEPMMODELEXProduct.getNumber().equals(src)){
            return new DIEPMExDataHandleService();
        } else if (IntegrateProductEnum.DIDSMODELProduct.getNumber().equals(src)){
            return new DIDSDataHandleService();
        } else if (IntegrateProductEnum.DIDSMODELEXProduct.getNumber().equals(src)){
            return new DIDSExDataHandleService();
        }
        // An unknown or null product number returns null rather than throwing, so callers must
        // check the result before use.
        return null;
    }
}
