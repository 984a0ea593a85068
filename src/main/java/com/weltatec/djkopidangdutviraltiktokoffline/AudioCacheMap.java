/*
 * Keeps per-URL download records in an access-ordered LinkedHashMap capped at maxItems. When the
 * cap is passed, the least recently touched record is evicted, its downloaded file is deleted
 * through FileDeleteTask and deleteListener learns the outcome. Setters create a record on first
 * use, so any write adds the key, and status changes are also reported to statusListener. save and
 * load write and read the whole map in a fixed binary layout; AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater call them from their worker threads. Every access to items takes the map's
 * lock, because in access order even get reorders entries.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import com.weltatec.djkopidangdutviraltiktokoffline.CacheItem.CacheItemStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by key (the remote URL), at most maxItems of them. When it is full, the least
 * recently used entry is dropped and its downloaded file deleted. Safe to use from several threads.
 */
public class AudioCacheMap
{
    /**
     * Receives the key and path of an evicted record's file and whether deleting it succeeded.
     */
    public interface FileDeleteListener
    {
        void onDelete(String key, String savedPath, boolean success);
    }

    /** Stands for "no map"; compared by identity */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /** Directory of the downloaded files, set by the app when it starts */
    static String directory = "";

    /** Told of every status set */
    StatusListener statusListener;
    /** Told of the deletion of a dropped entry's file */
    FileDeleteListener deleteListener;

    /**
     * Access-ordered: get, put and putAll move the entry to the newest end, so iteration runs from
     * least to most recently used.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each insertion. With maxItems 3, a fourth distinct key makes the
                // size 4, so the eldest record is removed and its file deleted. Putting an
                // existing key again never grows the map.
                if(size() <= maxItems) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        // Records never marked downloaded, or without a file name, have nothing on disk, so no
        // deletion runs and the listener is not told.
        if(!item.downloaded || item.fileName.length() <= 0) {
            return;
        }
        final String path = new File(directory, item.fileName).getPath();
        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onDeleteResult(boolean success) {
                // Read once into a local so the listener cannot change between the null check and
                // the call.
                FileDeleteListener l = deleteListener;
                if(l != null) {
                    l.onDelete(key, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * @return The item for key, added if there is none
     */
    private CacheItem item(String key) {
        // Runs under the caller's lock. Every setter goes through here, so writing to an unknown
        // key creates a new CacheItem for it.
        CacheItem item = items.get(key);
        if(item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setProgress(String key, int bytesCurrent) {
        item(key).bytes = bytesCurrent;
    }

    public void updateItem(String key, int bytesCurrent, CacheItemStatus status) {
        // These are two separately locked steps, so another thread can see the new byte count
        // before the new status.
        setProgress(key, bytesCurrent);
        setStatus(key, status);
    }

    /**
     * Sets the status and tells statusListener (outside the lock)
     */
    public void setStatus(String key, CacheItemStatus status) {
        synchronized(this) {
            item(key).status = status;
        }
        StatusListener l = statusListener;
        if(l != null) {
            l.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setFilePath(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * @return True if the item is marked downloaded (whether or not its file is still there)
     */
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * @return The item for key, or an empty item (CacheItem.getEmpty()) if there is none
     */
    public synchronized CacheItem getItem(String key) {
        // Synchronized although it only reads, because get on an access-ordered map moves the
        // entry and so changes the map.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.getEmpty();
    }

    public CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * @return Full path of the item's file, or an empty string if it has none
     */
    public String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * @return A file name for the key: its hash, then the last segment of the URL path
     * (for example "1a2b3c_song.mp3")
     */
    public String createFileName(String key) {
        String name = key.replaceFirst("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        // Keeps the last 64 characters so the extension survives. The hash prefix tells apart URLs
        // with the same last segment unless their hashes match.
        if(name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        // A negative hash gives its eight-digit two's-complement hex form, with no minus sign.
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    /**
     * Adds the other map's entries, replacing those under the same keys
     */
    public void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> copy;
        // Copies under the other map's lock and inserts under this one, never holding both, so two
        // maps merging into each other cannot deadlock. The CacheItem objects themselves end up
        // shared by both maps.
        synchronized(other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized(this) {
            // Each put goes through removeEldestEntry, so merging past maxItems evicts the oldest
            // records and deletes their files.
            items.putAll(copy);
        }
    }

    /**
     * Writes the entries, least recently used first: their count, then for each its key, status,
     * bytes, downloaded flag and file name.
     */
    synchronized void save(File file) throws IOException {
        // FileOutputStream replaces any earlier content, and the close at the end of
        // try-with-resources flushes the buffer.
        try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(items.size());
            // Iterating the entry set does not count as access, so entries are written in recency
            // order.
            for(Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.status.name());
                out.writeInt(item.bytes);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.fileName);
            }
        }
    }

    /**
     * @return A map of the default size with the entries written by save
     */
    static AudioCacheMap load(File file) throws IOException {
        // Entries go straight into items, bypassing statusListener, oldest first, so the recency
        // order is rebuilt. A file with more entries than the default size loses its earliest
        // entries to eviction, downloaded files included.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try(DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            for(int n = in.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.status = CacheItemStatus.valueOf(in.readUTF());
                item.bytes = in.readInt();
                item.downloaded = in.readBoolean();
                item.fileName = in.readUTF();
                map.items.put(key, item);
            }
        }
        return map;
    }
}
