/*
 * Keeps the VodDownLoader download queue and the app's LiveVod database rows in step, and reports
 * the queue to the rest of the app by broadcast. On creation it queues again the unfinished
 * entries and registers a receiver for add, delete, begin, stop and list-request commands. Each
 * downloader callback loads the row for its download id, writes a new status string, saves it, and
 * calls notifyData, which broadcasts a copy of the whole queue. Receiver commands act on the
 * downloader and then send the same snapshot. onDestroy unregisters the receiver before releasing
 * the downloader.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The service registers itself as the download listener, so the callbacks below run against the
 * same database helper and downloader that onCreate sets up.
 */
public class LiveDownloadService extends Service implements
        VodDownLoader.OnDownloadListener {
    private VodDownLoader mVodDownLoader;

    private final static String TAG = "DownloadService";
    private final static int DURTIME = 2000;
    private LiveReceiver receiver;
    private IntentFilter filter;
    private String currentVodId;
    private DatabaseUtil baseUtil;
    /**
     * Static, so it is shared by every instance in the process; it is incremented once per
     * snapshot broadcast and never reset.
     */
    private static int index = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The download callbacks use this helper to read and rewrite LiveVod rows keyed by
        // download id.
        baseUtil = new DatabaseUtil(this);
        ChatResource.initChatResource(this);
        // 下载点播录制文件，调用VodDownLoader
        mVodDownLoader = VodDownLoader.instance(this, this, null);
        // With auto-next on, the downloader moves on to the next queued entry by itself;
        // download() sets it again before each new request.
        mVodDownLoader.setAutoDownloadNext(true);
        // Entries left in START, BEGIN, WAIT or DENY status are requested again; entries in any
        // other status are left alone.
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        for (int i = 0; i < downloadList.size(); i++) {
            if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START
                    .getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN
                    .getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT
                    .getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY
                    .getStatus()) {
                mVodDownLoader.download(downloadList.get(i).getDownLoadId());
            }
        }

        receiver = new LiveReceiver();
        filter = new IntentFilter();
        filter.addAction("com.solvito.tgjiaoshi.tiku.live.vod.add");
        filter.addAction("com.solvito.tgjiaoshi.tiku.live.vod.delete");
        filter.addAction("com.solvito.tgjiaoshi.tiku.live.vod.begin");
        filter.addAction("com.solvito.tgjiaoshi.tiku.live.vod.stop");
        filter.addAction("com.solvito.tgjiaoshi.tiku.live.vod.notifylist.service");
        // Only senders holding the named permission can deliver these commands.
        registerReceiver(receiver, filter, "com.solvito.custom.permission",
                null);

    }

    @Override
    public void onDLFinish(String downLoadId, String localPath) {
        // Each callback loads the row for the id, overwrites its status string with a downloader
        // status code, saves it, then broadcasts a fresh snapshot; the numeric tag only changes
        // logging, and only when it is 5.
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = "" + VodDownLoadStatus.FINISH.getStatus();
        vodBean.localPath = localPath;// 下载完的文件路径
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(5);
        Log.v("LiveLoad", "vodBean.status -- " + vodBean.status + ", localPath= "
                + localPath);
    }

    @Override
    public void onDLPosition(String downLoadId, int percent) {
        // The percent is not stored here; listeners read progress from the snapshot, which copies
        // getnPercent for every entry.
        notifyData(6);
    }

    @Override
    public void onDLPrepare(String downLoadId) {
        GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
        // Remembered as the entry now being prepared; only this callback writes it.
        currentVodId = downLoadId;
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // Unlike the other callbacks, this writes the literal string "100" rather than a
        // VodDownLoadStatus code.
        vodBean.status = "100";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(7);
    }

    @Override
    public void onDLStart(String downLoadId) {
        GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = VodDownLoadStatus.START.getStatus() + "";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(8);
    }

    @Override
    public void onDLStop(String downLoadId) {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // A row whose status is the empty string is left untouched and no snapshot is sent.
        if (!"".equals(vodBean.status)) {
            vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
            baseUtil.UpdateVodId(vodBean, downLoadId);
            notifyData(9);
        }
    }

    @Override
    public void onDLError(String downLoadId, int errorCode) {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = VodDownLoadStatus.FAILED.getStatus() + "";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(10);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        // The receiver is unregistered first, so no command can reach the downloader after it is
        // released.
        mVodDownLoader.release();
        mVodDownLoader = null;
        super.onDestroy();
    }

    // start to download
    private void download(String vodId) {
        mVodDownLoader.setAutoDownloadNext(true);
        synchronized (this) {
            int ret = mVodDownLoader.download(vodId);
            // The return code picks a toast: codes 1, 3, 4, 5 and 6 each show their own message
            // for DURTIME, and any other code shows nothing.
            switch (ret) {
                case 1:
                    Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
                    break;
                case 3:
                    Toast.makeText(this, "SD卡异常", DURTIME).show();
                    break;
                case 4:
                    Toast.makeText(this, "目标不存在", DURTIME).show();
                    break;
                case 5:
                    Toast.makeText(this, "传入参数为空", DURTIME).show();
                    break;
                case 6:
                    Toast.makeText(this, "下载地址为空", DURTIME).show();
                    break;
                default:
                    break;
            }
        }
    }

    private void notifyData(int tag) {
        // Builds a serializable copy of the downloader's whole queue, in its order, with one
        // VodDownEntity per entry holding status, subject, percent, id and length.
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
        // Tag 5 comes from onDLFinish and adds a size log and a per-entry name log before the copy
        // loop.
        if (tag == 5) {
            Log.v("LiveLoad", "downloadList : " + downloadList.size());
            for (int i = 0; i < downloadList.size(); i++) {
                Log.e("LiveLoadDownload",
                        "downloadList : " + downloadList.get(i).getNickName()
                );
            }
        }
        for (int i = 0; i < downloadList.size(); i++) {
            VodDownEntity entity = new VodDownEntity();
            Log.e("LiveLoadDownload",
                    "downloadList : " + downloadList.get(i).getNickName());
            entity.getnStatus = downloadList.get(i).getnStatus();
            entity.getVodSubject = downloadList.get(i).getVodSubject();
            entity.getnPercent = downloadList.get(i).getnPercent();
            entity.getDownloadId = downloadList.get(i).getDownLoadId();
            entity.getnLength = downloadList.get(i).getnLength();
            downlist.add(entity);
        }
        Intent intent = new Intent(
                "com.solvito.tgjiaoshi.tiku.live.vod.notifyWTKlist");
        // Receivers get the list under vodentity, with flag always 0 and the running index.
        intent.putExtra("vodentity", (Serializable) downlist);
        intent.putExtra("flag", 0);

        intent.putExtra("index", index++);
        sendBroadcast(intent);

    }

    /**
     * Handles the actions registered in onCreate; vod.add goes through download() for toast
     * feedback, while vod.begin calls the downloader directly and ignores its return code.
     */
    protected class LiveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v("LiveLoad", "action: " + action);
            if ("com.solvito.tgjiaoshi.tiku.live.vod.add".equals(action)) {
                String vodId = intent.getStringExtra("vodId");
                download(vodId);
            } else if ("com.solvito.tgjiaoshi.tiku.live.vod.delete"
                    .equals(action)) {
                // Every id in the vodlist extra is deleted in one call before the updated snapshot
                // goes out.
                mVodDownLoader.delete(intent
                        .getStringArrayListExtra("vodlist"));
                notifyData(1);
            } else if ("com.solvito.tgjiaoshi.tiku.live.vod.begin"
                    .equals(action)) {
                mVodDownLoader.download(intent.getStringExtra("vodId"));
                notifyData(2);
            } else if ("com.solvito.tgjiaoshi.tiku.live.vod.stop"
                    .equals(action)) {
                mVodDownLoader.stop(intent.getStringExtra("vodId"));
                notifyData(3);
            } else if ("com.solvito.tgjiaoshi.tiku.live.vod.notifylist.service"
                    .equals(action)) {
                // Sends a snapshot without changing the queue, so a screen can ask for the current
                // list.
                notifyData(4);
            }
        }
    }
}
