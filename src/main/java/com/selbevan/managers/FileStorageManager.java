/*
 * Writes byte arrays to timestamped files in a per-type folder of app internal storage, either on
 * the caller's thread (saveBytes) or on a background thread (saveAsync). All instances share one
 * static HandlerThread, and each builds its own Handler on that looper, so queued work from every
 * instance runs one task at a time in posting order. After an async write, notifyAndClear fires
 * the registered LoadListener once and then drops it. A listener must therefore be set again
 * before each save that should report back. StorageType picks both the folder and the file
 * extension.
 */
package com.selbevan.managers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.selbevan.callbacks.LoadListener;
import com.selbevan.util.DateUtils;
import com.selbevan.util.Utils;
import com.tenpearls.android.utils.AppLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileStorageManager {

    // one looper thread serves every instance: it is never quit
    private static HandlerThread thread;

    private Context context;
    private LoadListener listener;
    private Handler handler;
    private StorageType storageType;

    /**
     * Each type maps to a folder under getFilesDir and an extension; for example, VIDEOS produces
     * files such as recorded_videos/u_<timestamp>.mp4.
     */
    public enum StorageType {
        IMAGES("recorded","jpeg"),
        VIDEOS("recorded_videos","mp4"),
        TEXT("generic","txt");

        String folderName,extension;

        StorageType(String folderName, String extension) {
            this.folderName = folderName;
            this.extension = extension;
        }
    }

    public FileStorageManager(Context context) {
        init(context, StorageType.IMAGES);
    }

    public FileStorageManager(Context context, StorageType type) {
        init(context, type);
    }

    private void init(Context context, StorageType type) {
        this.context = context;
        this.storageType = type;

        if (thread == null) {
            thread = new HandlerThread("StorageManagerThread");
            thread.start();
        }
        // Bound to the shared looper, so tasks from this instance queue behind those of every
        // other instance.
        handler = new Handler(thread.getLooper());
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    public void saveAsync(final byte[] data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                writeFile(data);
                // Runs on the storage thread even when the write returned null, and clears the
                // listener afterwards.
                notifyAndClear();
            }
        });
    }

    /**
     * Removes every file in the type's folder and then the folder itself, and the result reflects
     * only the folder deletion. getStorageDir recreates a missing folder before listing it.
     */
    public boolean deleteFile() {
        File file = getStorageDir();
        for (File saved : file.listFiles()) {
            saved.delete();
        }
        return file.delete();
    }

    /**
     * Blocking write on the caller's thread that returns the new file's path, or null.
     */
    public String saveBytes(final byte[] data) {
        return writeFile(data);
    }

    public void notifyAndClear() {
        if(listener != null) {
            listener.onLoaded();
            listener = null;
        }
    }

    // the listener runs on the storage thread once the saves queued so far, and the one running, are written
    public void setListenerWhenIdle(final LoadListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoaded();
            }
        });
    }

    private String writeFile(byte[] data) {
        if(data != null && data.length > 0) {
            String filePath = getFilePath();
            File file = new File(filePath);

            try {

                // createNewFile returns false when the path already exists, for example when two
                // saves get the same timestamp, so an existing file is never overwritten and null
                // is returned.
                if(!file.createNewFile()) {
                    AppLog.log(Log.DEBUG, "", "File not created");
                    return null;
                }

                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                }
                // Reached only after try-with-resources has closed the stream, so the returned
                // path points at a complete file.
                return filePath;

            } catch (FileNotFoundException e) {
                AppLog.log(Log.DEBUG, "", "File not found: " + e.getMessage());
            } catch (IOException e) {
                AppLog.log(Log.DEBUG, "CapturedImage", "Error accessing file: " + e.getMessage());
            } catch (Exception ex) {
                Utils.logException(getClass().getName(), ex);
            }
        }
        // Null covers null or empty input as well as every caught failure.
        return null;
    }

    public String getFilePath() {
        // Each call takes a fresh timestamp, so two calls can return different paths for the same
        // save.
        String fileDateStamp = DateUtils.getTimestamp();
        File filePath = getStorageDir();
        return filePath + "/" + "u_" + fileDateStamp + "." + storageType.extension;
    }

    private File getStorageDir() {
        String rootPath = context.getFilesDir().getPath() + "/";
        File folder = new File(rootPath + storageType.folderName);


        if (!folder.exists()) {
            // mkdir creates only the last level, which is enough because the files directory
            // already exists.
            folder.mkdir();
        }

        return folder;
    }
}
