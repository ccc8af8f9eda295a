/*
 * Callbacks for ImageLoader's listener load: first started, then exactly one of complete or
 * failed.
 */
package com.talderex.ad.image;

import android.graphics.Bitmap;

/**
 * ImageLoader 的回调，在 init 传入的 Handler 的线程上执行
 */
public interface ImageLoadingListener {

    void onLoadingStarted(String imageUri);

    void onLoadingFailed(String imageUri, FailReason failReason);

    void onLoadingComplete(String imageUri, Bitmap loadedImage);

    void onLoadingCancelled(String imageUri);
}
