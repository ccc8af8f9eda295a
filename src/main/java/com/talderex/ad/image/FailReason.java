package com.talderex.ad.image;

/**
 * 图片加载失败的原因（下载或解码失败）
 */
public class FailReason {
}
