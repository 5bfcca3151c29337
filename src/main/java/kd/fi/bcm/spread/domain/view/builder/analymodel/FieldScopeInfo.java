package kd.fi.bcm.spread.domain.view.builder.analymodel;

public class FieldScopeInfo {
}
