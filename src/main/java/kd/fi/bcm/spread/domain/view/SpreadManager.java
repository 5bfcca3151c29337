package kd.fi.bcm.spread.domain.view;

public class SpreadManager {
}
