/*
 * Declares a single no-argument callback, marked as deprecated SDK surface.
 */
package kd.fi.bcm.business.allinone.service.thread;

import kd.sdk.annotation.SdkDeprecated;

@FunctionalInterface
@SdkDeprecated
public interface IRunner {

    void doRun();
}
