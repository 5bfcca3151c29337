/*
 * Submits a runnable to the epbs ThreadPoolService instance chosen by the given pool definition.
 */
package kd.fi.bcm.business.allinone.service.thread;

import kd.epm.epbs.common.thread.define.IThreadPoolDef;

public class BCMThreadPoolService {

    public static void doExecute(IThreadPoolDef threadPoolDefEnum, Runnable runner){
        kd.epm.epbs.common.thread.ThreadPoolService.getInstance(threadPoolDefEnum).execute(runner);
    }

}
