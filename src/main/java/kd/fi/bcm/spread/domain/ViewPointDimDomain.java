package kd.fi.bcm.spread.domain;

public class ViewPointDimDomain {
}
