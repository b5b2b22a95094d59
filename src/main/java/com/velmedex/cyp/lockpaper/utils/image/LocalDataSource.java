/*
 * Turns the MediaStore image table into folder groups. provideMediaItems runs loadImageSets on a
 * fresh thread, then posts the finished list through a main-looper Handler. loadImageSets keys
 * groups by parent directory in a LinkedHashMap, so with newest-first rows the folder holding the
 * newest image comes first, and each group's cover is its newest image.
 */
package com.velmedex.cyp.lockpaper.utils.image;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's images from MediaStore (newest first) on a background thread, groups them by
 * folder and hands the groups to the listener on the main thread.
 */
public class LocalDataSource implements DataSource {
    private final Activity activity;

    public LocalDataSource(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void provideMediaItems(final OnImagesLoadedListener loadedListener) {
        new Thread(() -> {
            final List<ImageSet> sets = loadImageSets();
            // The listener is handed the list only after the whole query finishes, and always on
            // the main thread.
            new Handler(Looper.getMainLooper()).post(() -> loadedListener.onImagesLoaded(sets));
        }).start();
    }

    private List<ImageSet> loadImageSets() {
        Map<String, ImageSet> sets = new LinkedHashMap<>();  //按文件夹路径分组, 保持时间顺序
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor yields an empty list rather than an error.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                FileInfo info = new FileInfo();
                info.filePath = cursor.getString(0);
                File dir = new File(info.filePath).getParentFile();
                ImageSet set = sets.get(dir.getAbsolutePath());
                if (set == null) {
                    set = new ImageSet();
                    set.name = dir.getName();
                    set.path = dir.getAbsolutePath();
                    // The first row seen for a folder is its newest, since rows arrive in
                    // DATE_ADDED descending order.
                    set.cover = info;
                    set.imageItems = new ArrayList<>();
                    // Example: rows d (Download, 4), a (Camera, 3), b (Pictures, 2), c (Camera, 1)
                    // give Download, then Camera with [a, c], then Pictures.
                    sets.put(set.path, set);
                }
                set.imageItems.add(info);
            }
            cursor.close();
        }
        return new ArrayList<>(sets.values());
    }
}
