/*
 * Stand-in for the upgrade-service contract of the platform's EPM base module (kd.epm.epbs).
 */
package kd.epm.epbs.common;

import kd.epm.epbs.common.util.EpbsOperationResult;

public interface IUpgrade {

    EpbsOperationResult excute();
}
