/*
 * Builds the OLAP connection string by appending a Catalog clause with the cube to the server
 * address, e.g. host and cube1 give host;Catalog=cube1.
 */
package kd.fi.bcm.common;

/**
 * Connections to the OLAP store.
 */
public class OlapConstant {

    private OlapConstant() {
    }

    /** The connection string of a server address and cube: address;Catalog=cube. */
    public static String getConnectSerial(String olapConnect, String catalog) {
        return olapConnect + ";Catalog=" + catalog;
    }
}
