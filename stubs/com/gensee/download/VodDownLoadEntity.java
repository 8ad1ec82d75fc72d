/*
 * Stands in for the Gensee SDK's class of the same name (see README).
 */
package com.gensee.download;

/** One entry of the download list. The stand-in's server has no titles, so the subject is the id. */
public class VodDownLoadEntity {
    final String id;
    int status;
    int percent;
    long length;

    VodDownLoadEntity(String id, int status, int percent, long length) {
        this.id = id;
        this.status = status;
        this.percent = percent;
        this.length = length;
    }

    public String getDownLoadId() {
        return id;
    }

    public String getVodSubject() {
        return id;
    }

    public String getNickName() {
        return "";
    }

    public int getnStatus() {
        return status;
    }

    public int getnPercent() {
        return percent;
    }

    public long getnLength() {
        return length;
    }
}
