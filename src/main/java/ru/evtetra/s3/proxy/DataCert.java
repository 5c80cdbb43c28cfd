/*
 * Holds one shared certificate file name and password for the whole process; fill replaces both,
 * and each getter returns null until fill has run.
 */
package ru.evtetra.s3.proxy;

public class DataCert {

    private static final DataCert INSTANCE = new DataCert();

    private String fileName;
    private String pass;

    public static DataCert instant() {
        return INSTANCE;
    }

    public void fill(String fileName, String pass) {
        this.fileName = fileName;
        this.pass = pass;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPass() {
        return pass;
    }
}
