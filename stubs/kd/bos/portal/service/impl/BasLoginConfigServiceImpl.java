/*
 * Stand-in for the platform's login configuration service (part of sign-in, not rebuilt): the
 * tenant's login settings are read from the system properties, "key.locale".
 */
package kd.bos.portal.service.impl;

import kd.bos.portal.model.BasLoginConfigParam;
import kd.bos.portal.service.IBasLoginConfigService;

public class BasLoginConfigServiceImpl implements IBasLoginConfigService {

    @Override
    public BasLoginConfigParam get(BasLoginConfigParam param) {
        BasLoginConfigParam result = new BasLoginConfigParam();
        result.setKey(param.getKey());
        result.setLocaleid(param.getLocaleid());
        result.setIsSynCommon(param.getIsSynCommon());
        result.setValue(System.getProperty(param.getKey() + "." + param.getLocaleid()));
        return result;
    }
}
