package kd.fi.bcm.business.allinone.dispatch;

/**
 * 体系参数 isNewDispatcher 打开时选用的合并调度，分发方式与 CslServiceDispatcher 相同
 */
public class CslService2Dispatcher extends CslServiceDispatcher {
}
