/*
 * Fetches ad images through three layers: an in-memory LRU of decoded bitmaps, files in the app's
 * cache directory named by the MD5 of the url, and a direct HTTP download. The single instance
 * must have init called before use. init supplies the context for the cache directory, the Handler
 * that listener callbacks are posted on, and the memory cache. The one-argument doLoadImage
 * prefetches to disk on a pool of two threads. The listener variant runs on the caller's thread,
 * decodes the image and caches the bitmap in memory.
 */
package com.talderex.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.LruCache;

import com.talderex.ad.utils.Logger;
import com.talderex.ad.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 广告图片加载: 内存缓存 -> 磁盘缓存(应用 cache 目录) -> 网络
 */
public class ImageLoader {

    private static final String TAG = ImageLoader.class.getSimpleName();
    private static final String CACHE_DIR = "douban_ad_images";
    /**
     * Percent passed to Utils.getMemorySize to size the memory cache.
     */
    private static final int MEMORY_PERCENT = 10;

    private static ImageLoader mInstance;

    private Context mContext;
    private Handler mHandler;
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * Two threads, so at most two background prefetches download at once.
     */
    private ExecutorService mExecutor = Executors.newFixedThreadPool(2);

    private ImageLoader() {
    }

    public synchronized static ImageLoader getInstance() {
        if (mInstance == null) {
            mInstance = new ImageLoader();
        }
        return mInstance;
    }

    /**
     * Listener callbacks are posted on handler.
     */
    public void init(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        // sizeOf counts each bitmap's bytes, so the budget from Utils.getMemorySize is taken in
        // bytes too. The LRU evicts the least recently used bitmaps once the total goes over it.
        mMemoryCache = new LruCache<String, Bitmap>(Utils.getMemorySize(MEMORY_PERCENT)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * The url's file in the disk cache, whether it is downloaded yet or not. Null for an empty url.
     */
    public File getImageFile(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String name = url;
        try {
            // The MD5 of the url's UTF-8 bytes gives a fixed-length name for any url, whatever
            // characters it contains.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            // A positive BigInteger with %032x keeps leading zero bytes, so each name is 32 hex
            // digits.
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The folder sits under getCacheDir, which the system may clear when storage runs low.
        return new File(new File(mContext.getCacheDir(), CACHE_DIR), name);
    }

    /**
     * 后台下载图片到磁盘缓存, 已缓存时不再下载
     */
    public void doLoadImage(final String url) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File file = getImageFile(url);
                // A file already on disk counts as complete, because download only renames
                // finished temp files into place. An empty url gives null, and nothing runs.
                if (file != null && !file.exists()) {
                    download(url, file);
                }
            }
        });
    }

    /**
     * Loads on the calling thread and posts the result to listener, which may be null.
     */
    public void doLoadImage(final String url, final ImageLoadingListener listener) {
        // onLoadingStarted is posted before the work begins. With a null listener, post drops both
        // runnables, so their listener calls never run.
        post(new Runnable() {
            @Override
            public void run() {
                listener.onLoadingStarted(url);
            }
        }, listener);
        Bitmap bitmap = null;
        File file = getImageFile(url);
        if (file != null) {
            // A memory hit skips both disk and network; the memory cache is keyed by url, the disk
            // cache by its hash.
            bitmap = mMemoryCache.get(url);
            // An existing file skips the download; otherwise the download blocks this thread, up
            // to the timeouts, before decoding.
            if (bitmap == null && (file.exists() || download(url, file))) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
                // A file that does not decode leaves bitmap null, which leads to onLoadingFailed,
                // and nothing is put in memory.
                if (bitmap != null) {
                    mMemoryCache.put(url, bitmap);
                }
            }
        }
        final Bitmap loadedImage = bitmap;
        post(new Runnable() {
            @Override
            public void run() {
                if (loadedImage != null) {
                    listener.onLoadingComplete(url, loadedImage);
                } else {
                    listener.onLoadingFailed(url, new FailReason());
                }
            }
        }, listener);
    }

    public void clearCache() {
        // Drops only decoded bitmaps; the files on disk stay.
        mMemoryCache.evictAll();
    }

    private void post(Runnable runnable, ImageLoadingListener listener) {
        if (listener != null) {
            mHandler.post(runnable);
        }
    }

    /**
     * Writes to a temp file and renames it, so only a complete image counts as cached.
     */
    private boolean download(String url, File file) {
        Logger.d(TAG, " download " + url);
        File tmp = null;
        HttpURLConnection conn = null;
        try {
            // mkdirs creates the cache folder the first time; its false result when the folder
            // already exists is ignored.
            file.getParentFile().mkdirs();
            // The temp file is made in the target's folder, so renameTo is a move within one
            // filesystem.
            tmp = File.createTempFile("img", ".tmp", file.getParentFile());
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 15 seconds for connecting, and 15 seconds for each read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Any status other than 200 counts as a failure; the finally block still removes the
            // temp file.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.d(TAG, " download failed " + conn.getResponseCode() + " " + url);
                return false;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
                in.close();
            }
            // renameTo's result is the download's result, so a failed rename reports failure.
            return tmp.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (tmp != null) {
                // After a successful rename the temp path no longer exists, so this only removes
                // what a failed download left behind.
                tmp.delete();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
