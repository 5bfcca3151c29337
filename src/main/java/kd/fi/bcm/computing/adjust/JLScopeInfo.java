package kd.fi.bcm.computing.adjust;

public class JLScopeInfo {
}
