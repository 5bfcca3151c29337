package kd.fi.bcm.computing.member;

public class ScriptAllMemberExtDimensionNode {
}
