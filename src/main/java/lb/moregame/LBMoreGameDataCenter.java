/*
 * Keeps one shared LBMoreGameDataCenter that downloads the more-games XML through a NoHttp queue,
 * caches it under a fixed key, parses it with SAX into LBMoreGameData and tells registered
 * callbacks when an update is ready. updateMoreGameData first loads any cached copy into
 * currentMoreGameData, then queues the download; updateXmlListener parses the result, swaps in the
 * new data, drops icon cache entries whose iconVersion changed, shows a notification, creates
 * shortcuts and runs the callbacks. isUpdatingXml blocks overlapping updates, and
 * downloadXmlSuccessful hides data on the listed stores until one download has succeeded. The
 * class also holds one native ad View and reports changes to it.
 */
package lb.moregame;

import android.view.View;

import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.OnResponseListener;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestQueue;
import com.yolanda.nohttp.Response;
import com.yolanda.nohttp.cache.CacheMode;
import com.yolanda.nohttp.cache.DiskCacheStore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import lb.moregame.LBMoreGameData.AppInfo;
import lb.moregame.LBMoreGameData.BannerInfo;
import lb.moregame.LBMoreGameData.NotificationInfo;
import lb.moregame.LBMoreGameData.ShortcutInfo;
import wj.utils.WJLog;
import wj.utils.WJUtils;

/**
 * 存储更多游戏数据
 */

public class LBMoreGameDataCenter {
    // 同时下载线程数
    private static final int DOWNLOAD_QUEUE_SIZE = 5;
    // XML缓存key
    private static final String XML_CACHE_KEY = "moregamexml";

    // 单例对象
    private static LBMoreGameDataCenter instance = null;
    // 请求队列
    private RequestQueue requestQueue;
    // 当前更多游戏数据
    private LBMoreGameData currentMoreGameData;
    // 当前APP的ID
    private String thisAppId = "";
    // 是否正在更新XML
    private boolean isUpdatingXml;
    // 下载XML是否成功
    private boolean downloadXmlSuccessful;

    // 更新更多游戏数据回调接口
    public interface UpdateMoreGameXmlDataCallback {
        /**
         * fromCache is true when NoHttp served the response from its cache rather than the
         * network.
         */
        void onCompleted(LBMoreGameData data, boolean fromCache);
    }

    // 更新更多游戏数据回调列表
    private List<UpdateMoreGameXmlDataCallback> updateMoreGameCallbackList = new ArrayList<UpdateMoreGameXmlDataCallback>();

    // 数据中心构造函数。
    public LBMoreGameDataCenter() {
        WJLog.LOGD("lbmoregame datacenter create.");

        // The same queue carries the XML download and any request passed to addRequestQueue.
        requestQueue = NoHttp.newRequestQueue(DOWNLOAD_QUEUE_SIZE);
    }

    // 得到单例对象。
    public static LBMoreGameDataCenter getInstance() {
        // The installed-package list is refreshed only when the singleton is first created, and
        // this needs WJUtils to already hold an activity.
        if (instance == null) {
            instance = new LBMoreGameDataCenter();

            // 刷新已安装的应用程序列表。
            LBMoreGameApkInstaller.refreshPackageList(WJUtils.getInstance().getActivity());
        }
        return instance;
    }

    public void updateMoreGameData(String moreGameDataUrl, String thisAppId) {
        // A missing LBMOREGAME_VERSION meta-data value reads as 0, so an app without version 2 or
        // higher gets an error dialog and no download.
        if (WJUtils.getMetaDataInt("LBMOREGAME_VERSION", 0) < 2) {
            WJUtils.showMsgDialog("错误|请在AndroidManifest.xml中使用新的MoreGame配置!");
            return;
        }

        // 正在更新xml文件，避免重入。
        if (isUpdatingXml) {
            return;
        }

        // thisAppId must be stored before the cache read, because parsing removes the entries with
        // this ID from the data.
        this.thisAppId = thisAppId;
        // The return value is not needed: the call fills currentMoreGameData, which onSucceed
        // later keeps as the old data for its icon-version check.
        readCurrentMoreGameDataFromXmlCache();

        // 开始下载xml请求。
        WJLog.LOGD("lbmoregame update: " + moreGameDataUrl);
        isUpdatingXml = true;
        Request<String> request = NoHttp.createStringRequest(moreGameDataUrl);
        request.setCacheKey(XML_CACHE_KEY);
        request.setCacheMode(CacheMode.DEFAULT);
        // What 0 identifies this request to the listener, and sharing XML_CACHE_KEY with the
        // cache-only read lets that read find the response this download stores.
        requestQueue.add(0, request, updateXmlListener);
    }

    public String getThisAppId() {
        return this.thisAppId;
    }

    public boolean isMoregameEnabled() {
        LBMoreGameData moreGameData = getCurrentMoreGameData();
        // When getCurrentMoreGameData withholds data on a listed store, the cache is read
        // directly, bypassing that gate.
        if (moreGameData == null)
            moreGameData = readCurrentMoreGameDataFromXmlCache();
        boolean hasApp = (moreGameData != null && moreGameData.getAppInfoList().size() > 0);

        // Example: with no apps loaded the result is false on GOOGLE_PLAY and true on any store
        // outside the four listed; with at least one app it is true on every store.
        return hasApp || !isMoregameDisabledPlatform();
    }

    private boolean isMoregameDisabledPlatform() {
        // Names are matched exactly and case-sensitively, so "huawei" would not count as disabled.
        String storeName = WJUtils.getPlatformStoreName();
        return storeName.equals("360") ||
                storeName.equals("4399") ||
                storeName.equals("Huawei") ||
                storeName.equals("GOOGLE_PLAY");
    }

    /**
     * what is handed back to responseListener so one listener can tell several requests apart;
     * these requests share the five-slot queue with the XML download.
     */
    public <T> void addRequestQueue(int what, Request<T> request, OnResponseListener<T> responseListener) {
        requestQueue.add(what, request, responseListener);
    }

    // 添加更新更多游戏数据回调。
    public void addUpdateMoreGameXmlCallback(UpdateMoreGameXmlDataCallback callback) {
        // Null is ignored; the same callback added twice is stored twice and invoked twice.
        if (callback != null)
            updateMoreGameCallbackList.add(callback);
    }

    // 移除更新更多游戏数据回调。
    public void removeUpdateMoreGameXmlCallback(UpdateMoreGameXmlDataCallback callback) {
        // ArrayList.remove drops only the first matching entry, so a callback added twice needs
        // two removals.
        updateMoreGameCallbackList.remove(callback);
    }

    // 移除所有更新更多游戏数据回调。
    public void removeAllUpdateMoreGameXmlCallback() {
        updateMoreGameCallbackList.clear();
    }

    // 调用所有更新更多游戏数据回调函数。
    private void invokeUpdateMoreGameXmlCallbackCompleted(LBMoreGameData data, boolean fromCache) {
        // The list is iterated directly, so a callback must not add or remove callbacks from
        // inside onCompleted, or the iterator throws ConcurrentModificationException.
        for (UpdateMoreGameXmlDataCallback callback : updateMoreGameCallbackList) {
            callback.onCompleted(data, fromCache);
        }
    }

    /**
     * 从XML缓存中读取更多游戏数据。
     *
     * @return 更多游戏数据。
     */
    private LBMoreGameData readCurrentMoreGameDataFromXmlCache() {
        // Once data is loaded, the disk cache is not read again.
        if (currentMoreGameData != null) {
            return currentMoreGameData;
        }

        // With ONLY_READ_CACHE the request is answered from the cache entry for XML_CACHE_KEY, so
        // this URL is never fetched.
        Request<String> request = NoHttp.createStringRequest("http://anything");
        request.setCacheKey(XML_CACHE_KEY);
        request.setCacheMode(CacheMode.ONLY_READ_CACHE);
        // startRequestSync blocks the calling thread until the cache lookup finishes.
        Response<String> response = NoHttp.startRequestSync(request);
        if (!response.isSucceed()) {
            WJLog.LOGD("lbmoregame no xml cache data.");
            return null;
        }

        // 返回从XML缓存中读取的更多游戏数据。
        WJLog.LOGD("lbmoregame get xml from cache.");
        String xmlString = response.get();
        // If parsing fails this stays null, so the next call tries the cache again.
        currentMoreGameData = parseMoreGameDataFromString(xmlString);
        return currentMoreGameData;
    }

    /**
     * 得到当前更多游戏数据。如果数据未加载则返回空。
     *
     * @return 当前更多游戏数据。
     */
    public LBMoreGameData getCurrentMoreGameData() {
        // 如果是google平台（或其他不显示更多游戏的平台），且下载xml没有成功就不返回数据。
        if (downloadXmlSuccessful == false && isMoregameDisabledPlatform()) {
            WJLog.LOGD("lbmoregame don't read xml cache.");
            return null;
        }

        if (currentMoreGameData != null)
            return currentMoreGameData;
        return readCurrentMoreGameDataFromXmlCache();
    }

    /**
     * 遍历所有APP，如果有iconVersion改变则删除图标缓存以准备更新。
     *
     * @param newAppInfo 新应用列表。
     * @param oldAppInfo 旧应用列表。
     */
    private void checkAppIconUrlCache(List<? extends AppInfo> newAppInfo, List<? extends AppInfo> oldAppInfo) {
        // Pairs are matched by appID. Example: an old entry with appID "a" and iconVersion 1
        // against a new one with iconVersion 2 removes the old icon URL from the disk cache, so
        // the next load fetches the new icon; equal versions leave the cache untouched.
        for (AppInfo newInfo : newAppInfo) {
            for (AppInfo oldInfo : oldAppInfo) {
                if (newInfo.getAppID().equals(oldInfo.getAppID())
                        && newInfo.getIconVersion() != oldInfo.getIconVersion()) {
                    // 从NoHttp缓存中移除旧版本图标。
                    DiskCacheStore.INSTANCE.remove(oldInfo.getIconUrl());

                    // 找到匹配后直接开始检查下一个APP。
                    break;
                }
            }
        }
    }

    // 网络下载XML回调。
    private OnResponseListener<String> updateXmlListener = new OnResponseListener<String>() {
        @Override
        public void onStart(int what) {
        }


        @Override
        public void onSucceed(int what, Response<String> response) {
            // 下载完成。
            isUpdatingXml = false;
            // fromCache is passed on unchanged to every callback.
            boolean fromCache = response.isFromCache();
            WJLog.LOGD("lbmoregame update moregame xml succeed, fromcache:" + fromCache);

            LBMoreGameData oldMoreGameData = currentMoreGameData;
            String xmlString;
            LBMoreGameData data;
            // A cached response with data already loaded reuses that object without parsing again;
            // data and oldMoreGameData are then the same object, so the icon check below removes
            // nothing.
            if (response.isFromCache() && oldMoreGameData != null) {
                data = oldMoreGameData;
            } else {
                // 获取XML文档。
                xmlString = response.get();
                // An empty or missing body ends here: no callbacks run, and currentMoreGameData
                // and downloadXmlSuccessful stay as they were.
                if (xmlString == null || xmlString.length() == 0) {
                    WJLog.LOGD("lbmoregame error, xmlstring length=" + (xmlString == null ? "null" : String.valueOf(xmlString.length())));
                    return;
                }

                // 解析更多游戏数据。
                data = parseMoreGameDataFromString(xmlString);
                // 解析失败时同样保留当前数据，不通知回调。
                if (data == null)
                    return;
                currentMoreGameData = data;
            }
            // 成功下载一次XML后，不再对屏蔽平台返回空数据。
            downloadXmlSuccessful = true;

            // 如果是已读取数据的更新，则检查是否需要删除过期的图标缓存。
            if (oldMoreGameData != null) {
                // Banners are checked too, since BannerInfo is stored through an AppInfo reference
                // and carries the same appID and iconVersion.
                checkAppIconUrlCache(data.getAppInfoList(), oldMoreGameData.getAppInfoList());
                checkAppIconUrlCache(data.getBannerInfoList(), oldMoreGameData.getBannerInfoList());
            }

            // 如果应用没有暂停，则显示下一条通知信息。
            if (!WJUtils.getInstance().isAppPaused()) {
                // While the app is paused, no notification is shown for this update.
                data.showNextNotificationMsg();
            }
            // 如果有需要，则自动创建桌面快捷方式。
            data.createShortcutOnce();

            // 通知XML更新完成。
            invokeUpdateMoreGameXmlCallbackCompleted(data, fromCache);
        }

        @Override
        public void onFailed(int what, String url, Object tag, Exception e, int responseCode, long networkMillis) {
            // 下载失败。
            isUpdatingXml = false;
            // On failure no callbacks run, and the previously loaded data stays current.
            WJLog.LOGD("lbmoregame update moregame xml failed:" + e.getMessage());
        }

        // onFinish clears the flag again whatever the outcome, so a finished request does not keep
        // blocking later updateMoreGameData calls.
        @Override
        public void onFinish(int what) {
            // 结束。
            isUpdatingXml = false;

        }
    };

    // 解析XML返回的更多游戏数据
    private LBMoreGameData parseMoreGameDataFromString(String xmlContent) {
        WJLog.LOGD("lbmoregame parse xml, string length=" + (xmlContent == null ? "null" : String.valueOf(xmlContent.length())));
        // The handler fills this object in place; it is returned only when the whole document
        // parses.
        LBMoreGameData data = new LBMoreGameData();
        try {
            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            // 标签按localName判断，需要解析器处理命名空间（Android的默认解析器本来如此）。
            saxFactory.setNamespaceAware(true);
            try {
                // Turning off external entities stops the parser from loading outside resources
                // that the document names.
                saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // 不支持这些特性的解析器保持默认设置。
            }
            SAXParser saxParser = saxFactory.newSAXParser();

            // 通过DefaultHandler对xml实际解析。
            XMLParser xmlParser = new XMLParser(data);
            // getBytes uses the platform default charset, so the bytes must match the encoding the
            // XML declares. A null xmlContent throws here and is caught, so null is returned.
            InputStream stream = new ByteArrayInputStream(xmlContent.getBytes());
            // parse drives XMLParser's callbacks in document order and throws on malformed XML,
            // which the outer catch turns into null.
            saxParser.parse(stream, xmlParser);
            stream.close();
        } catch (Exception e) {
            // On a parse error, the partly read data is dropped and null is returned.
            WJLog.LOGD("lbmoregame parse xml error: " + e.getMessage());
            return null;
        }

        // 除去本APP在更多游戏中的信息。
        data.removeAllThisAppId(thisAppId);
        // 将应用数据排序。
        data.sortAppInfoList();
        return data;
    }

    // 使用SAX方式解析更多游戏XML数据。
    private static class XMLParser extends DefaultHandler {
        // 保存所有应用数据。
        private LBMoreGameData moreGameData;

        // 应用程序分类。
        private enum APP_CATEGORY {
            /**
             * Values name the four section tags; the matching item tags are app, banner, shortcut
             * and notification.
             */
            APPS,
            BANNERS,
            SHORTCUTS,
            NOTIFICATIONS
        }

        // 当前的标签类型。
        private APP_CATEGORY lastAppCategory;
        // 是应用标签还是通知标签。
        private boolean isAppTag;
        // 最后一个应用标签对象。
        private AppInfo lastAppInfo;
        // 最后一个通知标签对象。
        private NotificationInfo lastNotifiInfo;
        // 最后一个标签对应的文本。
        private StringBuilder sbLastTagText = new StringBuilder();

        // 使用指定的数据对象构建XML分析器。
        public XMLParser(LBMoreGameData moreGameData) {
            this.moreGameData = moreGameData;
        }

        @Override
        public void startDocument() throws SAXException {
        }

        /**
         * lastAppCategory is set by the most recent section start tag and is never reset at its
         * end tag, so an item tag counts for the last opened section. Example: an app tag after
         * the closing apps tag but before banners still becomes an AppInfo.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // 准备接收新的标签文本。
            sbLastTagText.setLength(0);

            // 进入新标签。
            if ("apps".equals(localName))
                lastAppCategory = APP_CATEGORY.APPS;
            else if ("banners".equals(localName))
                lastAppCategory = APP_CATEGORY.BANNERS;
            else if ("shortcuts".equals(localName))
                lastAppCategory = APP_CATEGORY.SHORTCUTS;
            else if ("notifications".equals(localName))
                lastAppCategory = APP_CATEGORY.NOTIFICATIONS;

            // 初始化最后一个标签对象。
            if (lastAppCategory == APP_CATEGORY.APPS && "app".equals(localName)) {
                // isAppTag routes the later field tags in endElement to lastAppInfo; false routes
                // them to lastNotifiInfo.
                isAppTag = true;
                lastAppInfo = new AppInfo();
                moreGameData.getAppInfoList().add(lastAppInfo);
            } else if (lastAppCategory == APP_CATEGORY.BANNERS && "banner".equals(localName)) {
                isAppTag = true;
                // Banners and shortcuts are AppInfo subtypes, so the same field setters in
                // endElement fill them.
                lastAppInfo = new BannerInfo();
                moreGameData.getBannerInfoList().add((BannerInfo) lastAppInfo);
            } else if (lastAppCategory == APP_CATEGORY.SHORTCUTS && "shortcut".equals(localName)) {
                isAppTag = true;
                lastAppInfo = new ShortcutInfo();
                moreGameData.getShortcutInfoList().add((ShortcutInfo) lastAppInfo);
            } else if (lastAppCategory == APP_CATEGORY.NOTIFICATIONS && "notification".equals(localName)) {
                isAppTag = false;
                lastNotifiInfo = new NotificationInfo();
                moreGameData.getNotificationInfoList().add(lastNotifiInfo);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // The text is whatever characters arrived since the last start tag, trimmed, so only
            // leaf tags carry useful text.
            String tagText = sbLastTagText.toString().trim();
            if (isAppTag) {
                // 应用部分数据标签。
                if ("iconUrl".equals(localName) || "bannerUrl".equals(localName)) {
                    // iconUrl and bannerUrl both land in the icon URL, which checkAppIconUrlCache
                    // later removes from the cache.
                    lastAppInfo.setIconUrl(tagText);
                } else if ("iconVersion".equals(localName)) {
                    // A non-numeric value makes parseInt throw NumberFormatException; it escapes
                    // parse, and the whole document yields null.
                    lastAppInfo.setIconVersion(Integer.parseInt(tagText));
                } else if ("cellIndex".equals(localName)) {
                    lastAppInfo.setCellIndex(Integer.parseInt(tagText));
                } else if ("appName".equals(localName)) {
                    lastAppInfo.setAppName(tagText);
                } else if ("appID".equals(localName)) {
                    lastAppInfo.setAppID(tagText);
                } else if ("appDescription".equals(localName)) {
                    lastAppInfo.setAppDescription(tagText);
                } else if ("appUrl".equals(localName)) {
                    lastAppInfo.setAppUrl(tagText);
                } else if ("launchUrl".equals(localName)) {
                    lastAppInfo.setLaunchUrl(tagText);
                } else if ("urlIsApk".equals(localName)) {
                    // Only the exact text "1" means true; "true" or "yes" give false.
                    lastAppInfo.setUrlIsApk("1".equals(tagText));
                }
            } else {
                // 通知各部分数据标签。
                if ("title".equals(localName)) {
                    lastNotifiInfo.setTitle(tagText);
                } else if ("content".equals(localName)) {
                    lastNotifiInfo.setContent(tagText);
                } else if ("appUrl".equals(localName)) {
                    lastNotifiInfo.setAppUrl(tagText);
                } else if ("appID".equals(localName)) {
                    lastNotifiInfo.setAppID(tagText);
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // SAX may split one text node across several calls, so the pieces are appended rather
            // than assigned.
            sbLastTagText.append(ch, start, length);
        }
    }

    // 广告原生View。
    private View nativeAdView = null;
    /**
     * Only one callback is kept; setting another replaces it, and null turns notifications off.
     */
    private OnNativeAdViewChangedCallback nativeAdViewCallback = null;

    /**
     * 设置更改广告原生View时的回调。
     *
     * @param callback 回调对象。
     */
    public void setOnNativeAdViewChangedCallback(OnNativeAdViewChangedCallback callback) {
        nativeAdViewCallback = callback;
    }

    /**
     * 获取当前的广告原生View。未设置时返回null。
     *
     * @return 原生View。
     */
    public View getNativeAdView() {
        return nativeAdView;
    }

    /**
     * 设置广告原生View，发生变化时通知回调。
     *
     * @param view 原生View。
     */
    public void setNativeAdView(View view) {
        // Views are compared by identity, so setting the same View again does not call back;
        // setting null after a View does, passing null.
        if (nativeAdView == view) return;

        nativeAdView = view;

        if (nativeAdViewCallback != null)
            nativeAdViewCallback.onNativeAdViewChanged(view);
    }

    public interface OnNativeAdViewChangedCallback {
        void onNativeAdViewChanged(View view);
    }
}
