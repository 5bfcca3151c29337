package kd.fi.bcm.computing.bizrule;

public class BizRuleExecParam {
}
