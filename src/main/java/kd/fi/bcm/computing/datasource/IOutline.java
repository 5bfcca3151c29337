package kd.fi.bcm.computing.datasource;

public interface IOutline {
}
