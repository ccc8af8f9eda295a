/*
 * Process-wide entry point that shows a splash ad, builds an ad fragment on request, and keeps the
 * cached ad set fresh. Both display paths read the cached set through AdManagerHelper, filter it
 * with AdDataFilter, pick one ad at random and load its image on a pool thread. launchAd then
 * drives LaunchController through AdHandler messages on the thread that created the manager, while
 * doCreateAdFragment posts its result to the caller's thread. Each display path ends in
 * checkDataRequest, which starts doRequestData once the ad set's sleep interval has passed since
 * the last successful fetch.
 */
package com.talderex.ad.core;

import static com.talderex.ad.core.Constants.DEFAULT_CHECK_HOUR;
import static com.talderex.ad.core.Constants.ERROR_CODE_EXCEPTION;
import static com.talderex.ad.core.Constants.ERROR_CODE_NO_ADS;
import static com.talderex.ad.core.Constants.SP_KEY_LAST_REQUEST_TIME;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.talderex.ad.image.ImageLoader;
import com.talderex.ad.model.AdLaunchRes;
import com.talderex.ad.model.DoubanAds;
import com.talderex.ad.scope.DoubanAdApi;
import com.talderex.ad.scope.api.Api;
import com.talderex.ad.scope.api.JsonUtils;
import com.talderex.ad.scope.api.Utils;
import com.talderex.ad.utils.AdFragmentCreator;
import com.talderex.ad.utils.BaseInfoUtils;
import com.talderex.ad.utils.Logger;
import com.talderex.ad.utils.NetUtils;
import com.talderex.ad.utils.SharedPrefenrencesUtils;
import com.talderex.ad.view.AdBaseFragment;
import com.talderex.ad.view.DefaultFragment;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class DoubanAdManager {

    private static final String TAG = DoubanAdManager.class.getName();

    /**
     * Five worker threads run cache reads, filtering, image loads, fetches and monitor reports off
     * the caller's thread.
     */
    private ThreadPoolExecutor mThreadPool;
    private DoubanAdApi mDoubanAdApi;
    private Context mContext;
    /**
     * Created once by getInstance with the first context passed; contexts passed later are
     * ignored.
     */
    private static DoubanAdManager mInstance;

    private static final int HANDLE_MSG_AUTO_CLOSE = 1;
    private static final int HANDLE_MSG_SHOW_AD = 2;

    /**
     * Set by launchAd and read on the handler thread. onFinish clears it unless a redirect is
     * pending, which is how the next launchAd knows to take the redirect branch.
     */
    private LaunchController mLaunchController;
    private AdDataFilter mAdDataFilter;
    private AdHandler mHandler;

    /**
     * Logo, bottom and background resources passed to every launch controller and ad fragment;
     * null until a setLaunchRes or setDefaultLaunchRes call.
     */
    private AdLaunchRes mAdLaunchRes;

    /**
     * The no-argument Handler constructors bind AdHandler and the image loader's handler to the
     * constructing thread's Looper, so the first getInstance call must happen on a thread that has
     * one.
     */
    private DoubanAdManager(Context context) {
        mContext = context;
        mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
        mAdDataFilter = new AdDataFilter(mContext);
        mHandler = new AdHandler();

        ImageLoader.getInstance().init(mContext, new Handler());
        AdStatManager.getInstance().init(mContext);
        initDoubanAdApi();

    }

    /**
     * Default API client: the API key and user agent from the app's info, blank values for the two
     * middle string arguments, a generated UUID, plus the display height and width.
     */
    private void initDoubanAdApi() {
        Api api = new Api(mContext, BaseInfoUtils.getApiKey(mContext),"","",
                Utils.generateUUID(mContext));
        api.setUserAgent(BaseInfoUtils.getUserAgentInfo(mContext));
        mDoubanAdApi = new DoubanAdApi(api);
        mDoubanAdApi.setHeigthWidth(com.talderex.ad.utils.Utils.getAppDisplayHeight(mContext),
                com.talderex.ad.utils.Utils.getAppDisplayWidth(mContext));
    }

    public synchronized static DoubanAdManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DoubanAdManager(context);
        }
        return mInstance;
    }

    /**
     * Replaces the API client. With isDebug false it rebuilds the default client, dropping the
     * debug host, key and agent. Logger's debug flag follows isDebug either way.
     */
    public void setDebug(boolean isDebug, String appKey, String host, String userAgent) {
        if (isDebug) {
            Api api = new Api(mContext,appKey, "", "",Utils.generateUUID(mContext));
            api.setApiHost(host);
            api.setUserAgent(userAgent);
            api.setDebug(true);
            mDoubanAdApi = new DoubanAdApi(api);
            mDoubanAdApi.setHeigthWidth(com.talderex.ad.utils.Utils.getAppDisplayHeight(mContext),
                    com.talderex.ad.utils.Utils.getAppDisplayWidth(mContext));
            Logger.d(TAG, String.format("set debug true appKey %s host %s userAgent %s ", appKey,
                    host, userAgent));
        } else {
            initDoubanAdApi();
        }
        Logger.setDebug(isDebug);
    }

    public void setLaunchRes(int logoRes, int bottomRes, int background) {
        setLaunchRes(logoRes, bottomRes, "", background,-1);
    }

    public void setLaunchRes(int logoRes, String bottomText, int background) {
        setLaunchRes(logoRes, -1, bottomText, background, -1);
    }

    public void setLaunchRes(int logoRes, int bottomRes, int background, int appNameId) {
        setLaunchRes(logoRes, bottomRes, "", background, appNameId);
    }

    public void setLaunchRes(int logoRes, String bottomText, int background, int appNameId) {
        setLaunchRes(logoRes, -1, bottomText, background, appNameId);
    }

    /**
     * Every other setLaunchRes overload ends here; -1 marks an absent resource id and an empty
     * string marks an absent bottom text. The AdLaunchRes constructor takes background before
     * bottomText, unlike this method's parameter order.
     */
    public void setLaunchRes(int logoRes, int bottomRes, String bottomText, int background,
            int appNameId) {
        mAdLaunchRes = new AdLaunchRes(logoRes, bottomRes, background,bottomText, appNameId);
    }

    @Deprecated
    public void setDefaultLaunchRes(int logoRes, int bottomRes, int background) {
        mAdLaunchRes = new AdLaunchRes(logoRes, bottomRes, background, "", -1);
    }

    @Deprecated
    public void setDefaultLaunchRes(int logoRes, String bottomText, int background) {
        mAdLaunchRes = new AdLaunchRes(logoRes, -1, background, bottomText, -1);
    }

    public void doCreateAdFragment(final FragmentCreateListener fragmentCreateListener) {
        // The listener callbacks go through this Handler, so they run on the calling thread's
        // Looper.
        final Handler handler = new Handler();
        mThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                int errorCode = 0;
                DoubanAds doubanAds = null;
                try {
                    // 获取广告数据，随机取一个
                    doubanAds = mAdDataFilter.dataFilter(AdManagerHelper.getLocalData(mContext));
                    if (doubanAds != null) {
                        Logger.d(TAG, "doCreateAdFragment after filter " + doubanAds.toString());
                    }
                    if (doubanAds != null && doubanAds.doubanAdList != null
                            && doubanAds.doubanAdList.size() > 0) {
                        DoubanAds.DoubanAd doubanAd = com.talderex.ad.utils.Utils.getRandomAd(doubanAds);
                        // 同步加载 图片
                        ImageLoader.getInstance().doLoadImage(doubanAd.contentUrl, null);
                        final AdBaseFragment fragment = AdFragmentCreator.createAdFragment(
                                doubanAd, mAdLaunchRes);
                        // A null or DefaultFragment result falls through to onFailed with
                        // errorCode still 0.
                        if (fragment != null && !(fragment instanceof DefaultFragment)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(fragmentCreateListener != null) {
                                        fragmentCreateListener.onSuccess(fragment);
                                    }
                                }
                            });
                            // The finally block still runs checkDataRequest before this return.
                            return;
                        }
                    } else {
                        errorCode = ERROR_CODE_NO_ADS;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorCode = ERROR_CODE_EXCEPTION;
                }finally{
                    // Runs on every path, with null ads when nothing was cached or filtering
                    // returned null, so a refetch can start even after a failure.
                    checkDataRequest(doubanAds,null);
                }

                final int fErrorCode = errorCode;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(fragmentCreateListener != null) {
                            fragmentCreateListener.onFailed(fErrorCode);
                        }
                    }
                });

            }
        });
    }
    
  
    

    /**
     * 获取广告数据中的一个广告进行 展示 ，如果 无可用的广告数据(广告不可显示或 广告图片还没有下载)，展示默认的界面
     * 设置定时器在 3s或 广告store的 duration 后再 自动关闭；
     * 并检查是否需要重新拉取广告数据 
     * @param activity 
     * @param containerId 
     * @param nextActivityClass 下一个要启动的activity
     */
    public void launchAd(FragmentActivity activity, int containerId, Class nextActivityClass) {

        // When returning from a redirect, the existing controller is reused and closed after 1 s
        // instead of showing a new ad. The flag is then reset so the next launch is normal.
        if (mLaunchController != null && mLaunchController.isOnRedirect()) {
            newHandlerAutoClose(1000);
            mLaunchController.setOnRedirect(false); // 恢复
        } else { // 正常启动展示广告

            mLaunchController = new LaunchController(activity, containerId, mAdLaunchRes, nextActivityClass);
            // newHandlerAutoClose needs the controller just created, because it calls showDefault
            // on it. It schedules a plain close after 3 s, which the task below replaces if a
            // usable ad is found.
            newHandlerAutoClose(3000); // 默认的控制是, 3s后自动的  进行页面的跳转

            // 异步获取数据
            mThreadPool.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        // 获取广告数据，随机取一个
                        DoubanAds doubanAds = mAdDataFilter.dataFilter(AdManagerHelper.getLocalData(mContext));
                        if(doubanAds != null) {
                            Logger.d(TAG, " after filter "+ doubanAds.toString());
                        }
                        if (doubanAds != null && doubanAds.doubanAdList != null
                                && doubanAds.doubanAdList.size() > 0) {
                            // Cancelling the 3 s close here lets the show message, due 1 s from
                            // now, decide the timing; if no ad is usable, the original close stays
                            // queued.
                            mHandler.removeCallbacksAndMessages(null);
                            // 可用，直接 显示
                            
                            // 展示广告的消息  延时1000ms发送给 handler 
                            Message msg = new Message();
                            msg.what = HANDLE_MSG_SHOW_AD;
                            
                            DoubanAds.DoubanAd doubanAd = com.talderex.ad.utils.Utils.getRandomAd(doubanAds);
                            msg.obj = doubanAd;
                            // The show message is queued before the image is loaded below, so the
                            // 1 s delay is already counting while the load runs.
                            mHandler.sendMessageDelayed(msg, 1000);

                            // 同步加载 图片
                            ImageLoader imageLoader = ImageLoader.getInstance();
                            imageLoader.doLoadImage(doubanAd.contentUrl, null);
                            Logger.d(TAG, "hanlder send show Ad " + msg.obj.toString());
                        }
                        checkDataRequest(doubanAds,null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }
    
    /**
     * Cancels all pending show and close messages and clears the image loader's cache; the
     * controller survives only when a redirect is pending.
     */
    public void onFinish() {
        if(mLaunchController != null && !mLaunchController.isOnRedirect()) { // 当且仅当不需要重定向时清空 mLaunchController
            mLaunchController = null;
        }
        if(mHandler != null) { // 取消所有 回调和消息
            mHandler.removeCallbacksAndMessages(null);
        }
        ImageLoader.getInstance().clearCache();
    }
    
    /**
     * Refetches when the time since the last successful fetch exceeds the ad set's sleepTime in
     * hours, or DEFAULT_CHECK_HOUR when there is no set. With sleepTime 24 the threshold is
     * 86,400,000 ms. A missing timestamp reads as 0, so the first check always fetches.
     */
    private void checkDataRequest(DoubanAds doubanAds , CallBack callBack) {
        int sleepHour = DEFAULT_CHECK_HOUR;
        if(doubanAds != null) {
            sleepHour = doubanAds.sleepTime; // 默认是24小时
        }
        
        long lastTime = SharedPrefenrencesUtils.getLong(mContext, SP_KEY_LAST_REQUEST_TIME, 0L);
        long sleepTime = sleepHour * 60 * 60 * 1000L;
        
        if (System.currentTimeMillis() - lastTime > sleepTime) {
            doRequestData(callBack);
        }
        
    }
    
    
    /**
     * Does nothing without a network. Otherwise, on a pool thread, it fetches the ads, requests
     * their images and reports the JSON or an error text to the callback with code 0. It then
     * saves the set, stamps the request time only if the set has at least one ad, and uploads
     * pending stats. An exception is printed and skips the remaining steps.
     */
    public void doRequestData(final CallBack callBack) {
        
        if (com.talderex.ad.utils.Utils.isNetworkAvailable(mContext)) {
            Logger.d(TAG, " requestData Check");
            mThreadPool.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        String ret = "Error GET AD info";
                        DoubanAds dbAds = mDoubanAdApi.requestDoubanAds();
                        if (dbAds != null) {
                            ret = JsonUtils.getGson().toJson(dbAds);
                            AdManagerHelper.downloadImage(dbAds);
                        }

                        if(callBack != null) {
                            callBack.onCallBack(0, ret);
                        }
                        // 保存数据
                        AdManagerHelper.saveData(mContext, dbAds);
                        
                        // An empty or failed fetch leaves the timestamp unchanged, so
                        // checkDataRequest keeps retrying on later launches.
                        if (dbAds != null && dbAds.doubanAdList != null
                                && dbAds.doubanAdList.size() > 0) {
                            // 更新 server data 成功获取后, 标示请求缓存时间
                             SharedPrefenrencesUtils.putLong(mContext,
                                     SP_KEY_LAST_REQUEST_TIME, System.currentTimeMillis());
                        }
                        
                        AdManagerHelper.reportStat(mDoubanAdApi);
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    
    /**
     * Skips empty URLs and offline devices; failures are printed and not retried.
     */
    public void doReportToMonitor(final String url) {
        
        if(!TextUtils.isEmpty(url) && com.talderex.ad.utils.Utils.isNetworkAvailable(mContext)) {
            mThreadPool.execute(new Runnable() {
                
                @Override
                public void run() {
                    
                    try {
                        NetUtils.reportMonitorUrl(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } 
                }
            });
        }
    }

    /**
     * Runs on the Looper of the thread that built the manager. Every message's obj is read as an
     * ad, and it is null for the plain auto-close.
     */
    private class AdHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                DoubanAds.DoubanAd doubanAd = (DoubanAds.DoubanAd) msg.obj;
                switch (msg.what) {
                    case HANDLE_MSG_AUTO_CLOSE:
                        if (mLaunchController != null) {
                            mLaunchController.autoClose(doubanAd);
                        }
                        break;
                    case HANDLE_MSG_SHOW_AD:
                        // After the ad is shown, all older messages are dropped and a single
                        // auto-close is scheduled, using the ad's duration as the delay in
                        // milliseconds and carrying the ad on to autoClose.
                        if (mLaunchController != null && doubanAd != null) {
                            try {
                                Logger.d(TAG, " show douban Ad " + doubanAd.toString());
                                mLaunchController.showAd(doubanAd);

                                removeCallbacksAndMessages(null); // 删除之前所有的 消息，
                                                                  // 重新计时(根据AD store)
                                // 定时关闭广告消息
                                Message newMsg = new Message();
                                newMsg.what = HANDLE_MSG_AUTO_CLOSE;
                                newMsg.obj = msg.obj;
                                sendMessageDelayed(newMsg, doubanAd.duration);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        break;
                    // Unknown message codes close without an ad.
                    default:
                        if (mLaunchController != null) {
                            mLaunchController.autoClose(null);
                        }
                        break;
                }
            }
        }

    }
    
    /**
     * Clears any pending message so only one auto-close is queued, shows the default screen, then
     * schedules the close; mLaunchController must be non-null.
     */
    private void newHandlerAutoClose(int delayTime) {
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null); // 删除之前所有的 消息， 防止同时存在多个 haldler
        }
        
        mLaunchController.showDefault();
        Message msg = new Message();
        msg.what = HANDLE_MSG_AUTO_CLOSE;
        mHandler.sendMessageDelayed(msg, delayTime); 
    }

    /**
     * onFailed receives ERROR_CODE_NO_ADS, ERROR_CODE_EXCEPTION, or 0 when an ad was found but no
     * displayable fragment was created.
     */
    public interface FragmentCreateListener {
        void onSuccess(AdBaseFragment fragment);
        void onFailed(int errorCode);
        
    }
    
    /**
     * doRequestData always passes code 0, with the fetched set's JSON or an error text as the
     * message.
     */
    public interface CallBack {
        void onCallBack(int code, String message);
    }

    
}
