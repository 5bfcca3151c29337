package kd.fi.bcm.spread.domain.view.builder.dynamic;

public class BasePointInfo {
}
