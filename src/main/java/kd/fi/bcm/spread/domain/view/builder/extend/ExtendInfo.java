package kd.fi.bcm.spread.domain.view.builder.extend;

public class ExtendInfo {
}
