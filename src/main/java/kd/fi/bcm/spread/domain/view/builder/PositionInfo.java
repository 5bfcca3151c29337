package kd.fi.bcm.spread.domain.view.builder;

public class PositionInfo {
}
