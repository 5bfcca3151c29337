/*
 * Stand-in for the platform's login configuration service.
 */
package kd.bos.portal.service;

import kd.bos.portal.model.BasLoginConfigParam;

public interface IBasLoginConfigService {

    /** The entry of the asked key and locale, with its value (null when none is set). */
    BasLoginConfigParam get(BasLoginConfigParam param);
}
