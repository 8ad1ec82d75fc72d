/*
 * Stands in for the Gensee SDK's class of the same name (see README). The recording with download
 * id X is read from the address in the system property gensee.vod.url followed by X, so a folder
 * (file:/dir/) or a local web server serves as the Gensee server.
 */
package com.gensee.download;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads one recording at a time on a worker thread and keeps the download list in a file in
 * its folder. Listener calls are made while holding this object's lock.
 */
public class VodDownLoader {
    public interface OnDownloadListener {
        void onDLPrepare(String downLoadId);

        void onDLStart(String downLoadId);

        void onDLPosition(String downLoadId, int percent);

        void onDLFinish(String downLoadId, String localPath);

        void onDLStop(String downLoadId);

        void onDLError(String downLoadId, int errorCode);
    }

    private final OnDownloadListener listener;
    private final File folder;
    private final File listFile;
    private final List<VodDownLoadEntity> entities = new ArrayList<>();
    private final List<VodDownLoadEntity> waiting = new ArrayList<>();
    private VodDownLoadEntity current;
    private Thread worker;
    private boolean autoNext;
    private boolean released;

    private VodDownLoader(OnDownloadListener listener, File folder) {
        this.listener = listener;
        this.folder = folder;
        listFile = new File(folder, "vodlist.txt");
        try (BufferedReader in = new BufferedReader(new FileReader(listFile))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\t");
                entities.add(new VodDownLoadEntity(f[0], Integer.parseInt(f[1]),
                        Integer.parseInt(f[2]), Long.parseLong(f[3])));
            }
        } catch (IOException e) {
            // nothing saved yet
        }
    }

    /** A null folder means the folder "vod" in the app's external files dir. */
    public static VodDownLoader instance(Context context, OnDownloadListener listener,
                                         String folder) {
        return new VodDownLoader(listener, folder != null ? new File(folder)
                : new File(context.getExternalFilesDir(null), "vod"));
    }

    public synchronized void setAutoDownloadNext(boolean autoNext) {
        this.autoNext = autoNext;
    }

    /** 0 when queued; 1 already queued or running; 3 no folder; 5 no id; 6 no address set. */
    public synchronized int download(String id) {
        if (id == null || id.isEmpty()) {
            return 5;
        }
        String url = System.getProperty("gensee.vod.url");
        if (url == null || url.isEmpty()) {
            return 6;
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return 3;
        }
        VodDownLoadEntity entity = find(id);
        if (entity == null) {
            entity = new VodDownLoadEntity(id, 0, 0, 0);
            entities.add(entity);
        } else if (entity == current || waiting.contains(entity)) {
            return 1;
        }
        entity.percent = 0;
        waiting.add(entity);
        setStatus(entity, VodDownLoadStatus.WAIT);
        if (worker == null) {
            worker = new Thread(this::work, "VodDownLoader");
            worker.start();
        }
        return 0;
    }

    public synchronized void stop(String id) {
        VodDownLoadEntity entity = find(id);
        if (entity == null || released || (entity != current && !waiting.remove(entity))) {
            return;
        }
        if (entity == current) {
            current = null;
        }
        setStatus(entity, VodDownLoadStatus.STOP);
        listener.onDLStop(id);
    }

    public synchronized void delete(List<String> ids) {
        for (String id : ids) {
            VodDownLoadEntity entity = find(id);
            if (entity != null) {
                if (entity == current) {
                    current = null;
                }
                waiting.remove(entity);
                entities.remove(entity);
                new File(folder, id).delete();
            }
        }
        save();
    }

    public synchronized List<VodDownLoadEntity> getDownloadList() {
        return new ArrayList<>(entities);
    }

    /** Ends the worker and leaves every status as it stands; no listener call follows. */
    public synchronized void release() {
        released = true;
    }

    private void work() {
        for (VodDownLoadEntity entity = next(true); entity != null; entity = next(false)) {
            fetch(entity);
        }
    }

    private synchronized VodDownLoadEntity next(boolean first) {
        current = null;
        if (released || waiting.isEmpty() || !(first || autoNext)) {
            worker = null;
            return null;
        }
        current = waiting.remove(0);
        setStatus(current, VodDownLoadStatus.BEGIN);
        listener.onDLPrepare(current.id);
        return current;
    }

    private void fetch(VodDownLoadEntity entity) {
        File file = new File(folder, entity.id);
        try {
            URLConnection connection = new URL(System.getProperty("gensee.vod.url") + entity.id)
                    .openConnection();
            try (InputStream in = connection.getInputStream()) {
                synchronized (this) {
                    if (!isCurrent(entity)) {
                        return;
                    }
                    entity.length = connection.getContentLengthLong();
                    setStatus(entity, VodDownLoadStatus.START);
                    listener.onDLStart(entity.id);
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        synchronized (this) {
                            if (!isCurrent(entity)) {
                                return;
                            }
                            int percent = entity.length > 0 ? (int) (done * 100 / entity.length) : 0;
                            if (percent > entity.percent) {
                                entity.percent = percent;
                                listener.onDLPosition(entity.id, percent);
                            }
                        }
                    }
                }
            }
            synchronized (this) {
                if (isCurrent(entity)) {
                    entity.percent = 100;
                    setStatus(entity, VodDownLoadStatus.FINISH);
                    listener.onDLFinish(entity.id, file.getPath());
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                if (isCurrent(entity)) {
                    setStatus(entity, VodDownLoadStatus.FAILED);
                    // 1: the recording could not be read
                    listener.onDLError(entity.id, 1);
                }
            }
        }
    }

    private boolean isCurrent(VodDownLoadEntity entity) {
        return entity == current && !released;
    }

    private VodDownLoadEntity find(String id) {
        for (VodDownLoadEntity entity : entities) {
            if (entity.id.equals(id)) {
                return entity;
            }
        }
        return null;
    }

    private void setStatus(VodDownLoadEntity entity, VodDownLoadStatus status) {
        entity.status = status.getStatus();
        save();
    }

    private void save() {
        try (Writer out = new FileWriter(listFile)) {
            for (VodDownLoadEntity entity : entities) {
                out.write(entity.id + "\t" + entity.status + "\t" + entity.percent + "\t"
                        + entity.length + "\n");
            }
        } catch (IOException e) {
            Log.w("VodDownLoader", "list not saved", e);
        }
    }
}
