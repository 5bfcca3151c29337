package kd.fi.bcm.computing.datasource;

public class Outline {
}
