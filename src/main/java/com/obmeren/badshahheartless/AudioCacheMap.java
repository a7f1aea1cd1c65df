package com.obmeren.badshahheartless;

import android.content.Context;
import android.util.AtomicFile;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by key (the track URI). The helper services read and write it on their own
 * threads, hence the synchronized methods. statusListener hears every status change; mapListener
 * hears about a file deleted because its entry was given another path.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    AudioCacheController.StatusListener statusListener;
    MapListener mapListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    private CacheItem item(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = key;
            this.items.put(key, item);
        }
        return item;
    }

    /** Entries of the other map replace this one's under the same key. */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            this.items.putAll(other.items);
        }
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return this.items.containsKey(key);
    }

    /** True when the entry records a download; whether its file still exists is not checked. */
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.flagged;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        dropFile(key, item.path, path);
        item.path = path;
    }

    /** Where a download of the key is written: the cache directory, a hash of the key and its file name. */
    public String getTempPath(String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "-" + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    public String getDirectory() {
        return new File(CacheSettings.context.getExternalFilesDir(null), "audio_cache").getAbsolutePath();
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).flagged = flag;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            item(key).state = status;
        }
        AudioCacheController.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    private void dropFile(final String key, final String oldPath, String newPath) {
        if (oldPath.length() > 0 && !oldPath.equals(newPath) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    MapListener listener = AudioCacheMap.this.mapListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    /** Writes the entries to the named internal file, replacing it only once all is written. */
    synchronized void save(Context context, String filename) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream stream = file.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(stream);
            out.writeInt(this.items.size());
            for (CacheItem item : this.items.values()) {
                out.writeUTF(item.fileName);
                out.writeUTF(item.path);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.flagged);
                out.writeInt(item.progress);
            }
            out.flush();
            file.finishWrite(stream);
        } catch (IOException e) {
            file.failWrite(stream);
            throw e;
        }
    }

    /** Adds the entries of the named internal file; FileNotFoundException when there is none. */
    synchronized void load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new AtomicFile(context.getFileStreamPath(filename)).openRead());
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = item(in.readUTF());
                item.path = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.flagged = in.readBoolean();
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
    }

    public interface MapListener {
        void onFileDeleted(String filename, String path, boolean success);
    }
}
