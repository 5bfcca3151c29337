package kd.fi.bcm.business.vo;

/**
 * A field of a data-management (EPM) source.
 */
public class VDataVoucherVo extends VDataRowVo {
}
