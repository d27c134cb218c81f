/*
 * A plain holder with no checks; each event fills in only the fields it carries, and the rest stay
 * null.
 */
package kr.co.syterex.unireader;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * What one reader event carried: the serial number, the $$$INFO fields, a scan (date and data)
 * or the latest scans.
 */
public class UniReaderInfoVO implements Serializable
{
    /**
     * A fixed ID keeps serialized instances readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String serial;
    /**
     * Keeps the fields in the order they were put in.
     */
    private LinkedHashMap<String, String> info;
    private String scanDate;
    private String scanData;
    private String[] lateScanData;

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getSerial() {
        return serial;
    }

    /**
     * Stores the caller's map itself, so later changes to it show here.
     */
    public void setup(LinkedHashMap<String, String> info) {
        this.info = info;
    }

    public LinkedHashMap<String, String> getInfo() {
        return info;
    }

    public void setScanDate(String scanDate) {
        this.scanDate = scanDate;
    }

    public String getScanDate() {
        return scanDate;
    }

    public void setScanData(String scanData) {
        this.scanData = scanData;
    }

    public String getScanData() {
        return scanData;
    }

    public void setLateScanData(String[] lateScanData) {
        this.lateScanData = lateScanData;
    }

    public String[] getLateScanData() {
        return lateScanData;
    }
}
