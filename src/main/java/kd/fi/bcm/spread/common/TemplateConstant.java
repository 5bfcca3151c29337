package kd.fi.bcm.spread.common;

public class TemplateConstant {
}
