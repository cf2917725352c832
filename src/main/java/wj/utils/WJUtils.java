/*
 * Acts as the central helper the game activity starts once. start stores the listener and
 * activity, publishes this object as the singleton, lays a full-size AbsoluteLayout over the
 * content for ads, and begins the more-game download from the LBMOREGAME_URL meta-data. The static
 * methods all read the singleton, so start must come first. Lifecycle hooks keep a paused flag,
 * and UI work is posted with runOnUiThread so callers on any thread can use it. Banners and ad
 * dialogs always come from the first ad network that subclasses started.
 */
package wj.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.yolanda.nohttp.NoHttp;

import java.util.ArrayList;
import java.util.List;

import ads.AdNetwork;
import lb.moregame.LBMoreGameApkInstaller;
import lb.moregame.LBMoreGameData;
import lb.moregame.LBMoreGameData.AppInfo;
import lb.moregame.LBMoreGameDataCenter;

/**
 * 各商店版本共用的工具：广告层、更多游戏、应用状态
 */
public class WJUtils {
    // 已启动的单例对象
    private static WJUtils instance = null;

    protected WJUtilsInterface listener;
    protected Activity activity;
    // 游戏画面之上的广告层
    private AbsoluteLayout absLayout;
    /**
     * True after onPause or onStop, and false after onStart or onResume.
     */
    private boolean appPaused;
    /**
     * Refers to the last dialog shown; it stays referenced after dismissal, so the hide and back
     * checks act on it.
     */
    private AlertDialog moreGameDialog;
    // 已启动的广告平台，按启动顺序
    protected final List<AdNetwork> adNetworks = new ArrayList<AdNetwork>();
    // 横幅是否在顶部
    private boolean bannerTop;

    public static WJUtils getInstance() {
        return instance;
    }

    public void start(WJUtilsInterface listener) {
        this.listener = listener;
        activity = listener.getActivity();
        // Must be set before getMetaData below, which reads instance.activity.
        instance = this;
        NoHttp.initialize(activity);

        absLayout = new AbsoluteLayout(activity);
        // addContentView stacks the layer over the existing content, so banners draw above the
        // game.
        activity.addContentView(absLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 开始更新更多游戏数据。
        LBMoreGameDataCenter.getInstance().updateMoreGameData(
                getMetaData().getString("LBMOREGAME_URL"), activity.getPackageName());
    }

    public Activity getActivity() {
        return activity;
    }

    public AbsoluteLayout getAbsLayout() {
        return absLayout;
    }

    public boolean isAppPaused() {
        return appPaused;
    }

    public void onStart() {
        appPaused = false;
    }

    public void onStop() {
        appPaused = true;
    }

    public void onPause() {
        appPaused = true;
    }

    public void onResume(int arg0, long arg1, long arg2) {
        appPaused = false;
    }

    // 应用的meta-data
    private static Bundle getMetaData() {
        Activity activity = instance.activity;
        Bundle metaData = null;
        try {
            metaData = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            WJLog.LOGD("no application info: " + e.getMessage());
        }
        // A missing bundle becomes an empty one, so getMetaDataInt and the string getters return
        // their defaults; for example, getMetaDataInt with a default of 3 gives 3.
        return metaData != null ? metaData : new Bundle();
    }

    public static int getMetaDataInt(String name, int defaultValue) {
        return getMetaData().getInt(name, defaultValue);
    }

    public static String getPlatformStoreName() {
        return getMetaData().getString("UMENG_CHANNEL", "");
    }

    // 显示消息对话框，msg格式为"标题|内容"。
    public static void showMsgDialog(String msg) {
        Activity activity = instance.activity;
        activity.runOnUiThread(() -> {
            // The limit of 2 splits only at the first bar: Title|a|b gives the title Title and the
            // message a|b.
            String[] parts = msg.split("\\|", 2);
            new AlertDialog.Builder(activity)
                    .setTitle(parts[0])
                    .setMessage(parts[1])
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        });
    }

    public void showMoreGame() {
        activity.runOnUiThread(() -> {
            LBMoreGameDataCenter dataCenter = LBMoreGameDataCenter.getInstance();
            LBMoreGameData data = dataCenter.getCurrentMoreGameData();
            // There is no dialog and no listener call when more games are disabled, the data is
            // missing or the app list is empty.
            if (!dataCenter.isMoregameEnabled() || data == null || data.getAppInfoList().isEmpty())
                return;

            List<AppInfo> apps = data.getAppInfoList();
            String[] names = new String[apps.size()];
            for (int i = 0; i < names.length; i++)
                names[i] = apps.get(i).getAppName();
            moreGameDialog = new AlertDialog.Builder(activity)
                    .setItems(names, (dialog, which) -> openMoreGameApp(apps.get(which)))
                    .show();
            listener.moregameDialogOpened();
        });
    }

    // 已安装则启动应用，否则打开它的下载地址。
    private void openMoreGameApp(AppInfo app) {
        listener.moregameAppClicked(app.getAppID());
        // The app ID is used as a package name; installed status comes from the last
        // LBMoreGameApkInstaller refresh.
        Intent intent = LBMoreGameApkInstaller.isInstalled(app.getAppID())
                ? activity.getPackageManager().getLaunchIntentForPackage(app.getAppID())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(app.getAppUrl()));
        activity.startActivity(intent);
    }

    public void hideMoreGame() {
        activity.runOnUiThread(() -> {
            if (moreGameDialog != null)
                moreGameDialog.dismiss();
        });
    }

    // 关闭了正在显示的更多游戏对话框时返回"1"，否则返回"0"。
    public static String onBackPressed() {
        // Returns strings for the native caller; a dialog that is set but not showing counts as
        // nothing closed.
        AlertDialog dialog = instance.moreGameDialog;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            return "1";
        }
        return "0";
    }

    protected void startAdNetwork(String name) {
        // Call order fixes which network is at index 0, and so which one serves banners and ad
        // dialogs.
        adNetworks.add(new AdNetwork(name, activity));
    }

    public void showBanner(boolean show) {
        activity.runOnUiThread(() -> placeBanner().setVisibility(show ? View.VISIBLE : View.GONE));
    }

    public void moveBanner(boolean top) {
        activity.runOnUiThread(() -> {
            bannerTop = top;
            placeBanner();
        });
    }

    // 把第一个广告平台的横幅放在广告层的顶部或底部，全宽。
    private View placeBanner() {
        View banner = adNetworks.get(0).getBanner();
        // Converts fifty density-independent pixels to pixels and truncates: density 2.0 gives
        // 100, and density 1.5 gives 75.
        int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height, 0, bannerTop ? 0 : absLayout.getHeight() - height);
        // The banner is added only once; adding a view that already has a parent would throw, so
        // later calls just replace its parameters.
        if (banner.getParent() == null)
            absLayout.addView(banner, params);
        else
            banner.setLayoutParams(params);
        return banner;
    }

    public void showAdDialog(boolean cancelable) {
        activity.runOnUiThread(() -> adNetworks.get(0).showAdDialog(activity, cancelable));
    }
}
