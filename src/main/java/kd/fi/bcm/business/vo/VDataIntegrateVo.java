package kd.fi.bcm.business.vo;

/**
 * A field of an integration (ISC) metadata source.
 */
public class VDataIntegrateVo extends VDataRowVo {
}
