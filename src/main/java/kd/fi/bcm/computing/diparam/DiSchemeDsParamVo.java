package kd.fi.bcm.computing.diparam;

public class DiSchemeDsParamVo {
}
