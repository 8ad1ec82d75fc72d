/*
 * A serializable copy of one download's id, subject, status, percent and length, so the whole list
 * can travel as one intent extra.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

/**
 * One download of the list that LiveDownloadService broadcasts, copied from VodDownLoadEntity.
 */
public class VodDownEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public int getnStatus;
    public String getVodSubject;
    public int getnPercent;
    public String getDownloadId;
    public long getnLength;
}
