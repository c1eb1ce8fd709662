/*
 * Stand-in for the CMW data library (outside library, not served by any registry).
 */
package cern.cmw.data;

public final class DataFactory {

    private DataFactory() {
    }

    public static Data createData() {
        return new Data();
    }

    public static DataSerializer createDataSerializer() {
        return new DataSerializer();
    }
}
