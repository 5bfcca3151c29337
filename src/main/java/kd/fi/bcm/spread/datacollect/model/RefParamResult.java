package kd.fi.bcm.spread.datacollect.model;

public class RefParamResult {
}
