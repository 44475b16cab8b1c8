package com.torvelia.libs.ui.image;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * One worker thread that writes grid thumbnails to the disk cache in the background. After
 * clearInstance, getInstance gives a new instance that waits for start().
 */
public class ThumbnailDiskCacheThread {
    private static ThumbnailDiskCacheThread instance;

    private final LinkedBlockingQueue<ThumbnailBackgroundCacheWork> works = new LinkedBlockingQueue<ThumbnailBackgroundCacheWork>();
    private final Thread thread;
    private boolean started = false;
    private volatile boolean stopped = false;
    private volatile boolean working = false;
    private volatile OnProgressChangeListener onProgressChangeListener;

    public static synchronized ThumbnailDiskCacheThread getInstance() {
        if (instance == null) {
            instance = new ThumbnailDiskCacheThread();
        }
        return instance;
    }

    /**
     * Stops the worker, drops its waiting jobs and the instance.
     */
    public static synchronized void clearInstance() {
        if (instance != null) {
            instance.stopped = true;
            instance.works.clear();
            instance.thread.interrupt();
            instance = null;
        }
    }

    private ThumbnailDiskCacheThread() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, "ThumbnailDiskCacheThread");
        thread.setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Starts the worker; later calls do nothing.
     */
    public synchronized void start() {
        if (!started) {
            started = true;
            thread.start();
        }
    }

    public void addJob(ThumbnailBackgroundCacheWork work) {
        works.add(work);
    }

    /**
     * @return the jobs not finished yet
     */
    public int getThumbnailBackgroundCacheWorkCount() {
        return works.size() + (working ? 1 : 0);
    }

    public void setOnProgressChangeListener(OnProgressChangeListener l) {
        onProgressChangeListener = l;
    }

    private void work() {
        while (!stopped) {
            ThumbnailBackgroundCacheWork w;
            try {
                w = works.take();
            } catch (InterruptedException e) {
                return;
            }
            working = true;
            try {
                w.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
            working = false;
            OnProgressChangeListener l = onProgressChangeListener;
            if (!stopped && l != null) {
                l.onProgressChanged(works.size());
            }
        }
    }

    /**
     * Told on the worker thread after each job, with the jobs left (0 at the end).
     */
    public interface OnProgressChangeListener {
        void onProgressChanged(int remainJob);
    }

    /**
     * Writes the grid thumbnail of one photo or video to the disk cache.
     */
    public static class ThumbnailBackgroundCacheWork {
        private final Context applicationContext;
        private final long mediaId;
        private final int mediaType;
        private final String path;

        public ThumbnailBackgroundCacheWork(Context applicationContext, long mediaId, int mediaType, String path) {
            this.applicationContext = applicationContext;
            this.mediaId = mediaId;
            this.mediaType = mediaType;
            this.path = path;
            ThumbnailHelper.initCacheDir(applicationContext);
        }

        void run() {
            ThumbnailHelper.makeDiskCache(applicationContext, mediaId, mediaType, path);
        }
    }
}
