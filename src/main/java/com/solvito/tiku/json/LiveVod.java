/*
 * Holds a download's status and local file path, both empty strings until set.
 */
package com.solvito.tiku.json;

/**
 * The stored state of one course recording download, keyed by its download id.
 */
public class LiveVod {
    public String status = "";
    public String localPath = "";
}
