/*
 * Holds one parsed set of more-game entries in four lists: apps, banners, shortcuts and
 * notifications. Callers fill these lists through the getters, which hand out the lists themselves
 * rather than copies. After filling, removeAllThisAppId drops the running app's own entries and
 * sortAppInfoList orders the apps for display. The notification and shortcut methods share one
 * private preferences file: one keeps a rotating notification counter, and the other remembers
 * which shortcuts were already requested. Both fetch the activity from the WJUtils singleton, so
 * WJUtils.start must have run first.
 */
package lb.moregame;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import wj.utils.WJUtils;

/**
 * 更多游戏数据
 */
public class LBMoreGameData {
    // 保存通知序号和已创建快捷方式的设置文件
    private static final String PREFS_NAME = "lbmoregame";
    /**
     * Serves both as the channel ID and as the notification tag, so with the fixed id 0 each new
     * notification replaces the one shown before it.
     */
    private static final String CHANNEL_ID = "moregame";

    private List<AppInfo> appInfoList = new ArrayList<AppInfo>();
    private List<BannerInfo> bannerInfoList = new ArrayList<BannerInfo>();
    private List<ShortcutInfo> shortcutInfoList = new ArrayList<ShortcutInfo>();
    private List<NotificationInfo> notificationInfoList = new ArrayList<NotificationInfo>();

    /**
     * Callers add to the returned list directly; it is the same object this instance later filters
     * and sorts.
     */
    public List<AppInfo> getAppInfoList() {
        return appInfoList;
    }

    public List<BannerInfo> getBannerInfoList() {
        return bannerInfoList;
    }

    public List<ShortcutInfo> getShortcutInfoList() {
        return shortcutInfoList;
    }

    public List<NotificationInfo> getNotificationInfoList() {
        return notificationInfoList;
    }

    // 移除所有列表中本APP的数据。
    public void removeAllThisAppId(String appId) {
        // appId must be non-null because it is the receiver of equals; entries with a null ID
        // never match and stay. Example: with the running app's ID, an app entry and a banner
        // entry carrying that ID are both removed, while entries with other IDs remain.
        appInfoList.removeIf(info -> appId.equals(info.getAppID()));
        bannerInfoList.removeIf(info -> appId.equals(info.getAppID()));
        shortcutInfoList.removeIf(info -> appId.equals(info.getAppID()));
        notificationInfoList.removeIf(info -> appId.equals(info.getAppID()));
    }

    // 按cellIndex从小到大排序应用（稳定排序）。
    public void sortAppInfoList() {
        // Example: cells Bella 2 and Anna 1 give Anna then Bella; entries with equal cells keep
        // their insertion order.
        appInfoList.sort(Comparator.comparingInt(AppInfo::getCellIndex));
    }

    // 轮流显示下一条通知，点击打开它的地址。
    public void showNextNotificationMsg() {
        // Returning here also leaves the stored counter untouched.
        if (notificationInfoList.isEmpty())
            return;

        Activity activity = WJUtils.getInstance().getActivity();
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The modulo is applied on read, so a counter saved against a longer list still lands in
        // range. Example: a stored 3 with two entries gives index 1 and saves 2; the next call
        // reads 2 % 2 = 0 and wraps to the first entry.
        int index = prefs.getInt("notificationIndex", 0) % notificationInfoList.size();
        prefs.edit().putInt("notificationIndex", index + 1).apply();
        NotificationInfo info = notificationInfoList.get(index);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel must exist before posting on Android 8 and later; creating it again with the
        // same ID does not add a second channel.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "More games", NotificationManager.IMPORTANCE_DEFAULT));
        // Android 12 and later reject a PendingIntent that has no explicit mutability flag.
        PendingIntent intent = PendingIntent.getActivity(activity, 0,
                new Intent(Intent.ACTION_VIEW, Uri.parse(info.getAppUrl())), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(activity, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(info.getTitle())
                .setContentText(info.getContent())
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build();
        manager.notify(CHANNEL_ID, 0, notification);
    }

    // 为还没有创建过的快捷方式发送创建广播。
    public void createShortcutOnce() {
        Activity activity = WJUtils.getInstance().getActivity();
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The preference key is built from the app ID, so two entries with the same ID produce
        // only one broadcast, and a null ID yields the key shortcut_null.
        for (ShortcutInfo info : shortcutInfoList) {
            String key = "shortcut_" + info.getAppID();
            if (prefs.getBoolean(key, false))
                continue;

            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, info.getAppName());
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse(info.getAppUrl())));
            activity.sendBroadcast(shortcut);
            // The flag is written right after sending, whether or not a launcher acted on the
            // broadcast, so each ID is requested at most once while the preference file keeps the
            // flag.
            prefs.edit().putBoolean(key, true).apply();
        }
    }

    // 应用信息
    public static class AppInfo {
        private String iconUrl;
        private int iconVersion;
        private int cellIndex;
        private String appName;
        /**
         * Used as a package name: WJUtils checks it against installed packages and launches it,
         * and removeAllThisAppId and the shortcut keys also match on it.
         */
        private String appID;
        private String appDescription;
        private String appUrl;
        private String launchUrl;
        private boolean urlIsApk;

        public String getIconUrl() {
            return iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public int getIconVersion() {
            return iconVersion;
        }

        public void setIconVersion(int iconVersion) {
            this.iconVersion = iconVersion;
        }

        public int getCellIndex() {
            return cellIndex;
        }

        public void setCellIndex(int cellIndex) {
            this.cellIndex = cellIndex;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getAppID() {
            return appID;
        }

        public void setAppID(String appID) {
            this.appID = appID;
        }

        public void setAppDescription(String appDescription) {
            this.appDescription = appDescription;
        }

        public String getAppUrl() {
            return appUrl;
        }

        public void setAppUrl(String appUrl) {
            this.appUrl = appUrl;
        }

        public void setLaunchUrl(String launchUrl) {
            this.launchUrl = launchUrl;
        }

        public void setUrlIsApk(boolean urlIsApk) {
            this.urlIsApk = urlIsApk;
        }
    }

    // 横幅信息
    public static class BannerInfo extends AppInfo {
    }

    // 快捷方式信息
    public static class ShortcutInfo extends AppInfo {
    }

    // 通知信息
    public static class NotificationInfo {
        /**
         * Independent of AppInfo: it has no cell index, and its appID is what removeAllThisAppId
         * matches.
         */
        private String title;
        private String content;
        private String appUrl;
        private String appID;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getAppUrl() {
            return appUrl;
        }

        public void setAppUrl(String appUrl) {
            this.appUrl = appUrl;
        }

        public String getAppID() {
            return appID;
        }

        public void setAppID(String appID) {
            this.appID = appID;
        }
    }
}
