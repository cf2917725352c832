/*
 * Runs the game activity under Robolectric against a local HTTP server whose reply body each test
 * can swap, so the more-game download, caching, rotation and refusal paths run end to end. launch
 * points the download URL meta-data at the server and waits for the first notification as a sign
 * that the initial update finished. await polls while idling the main looper, because server
 * replies arrive on other threads and callbacks are delivered later. Tests that build their own
 * LBMoreGameDataCenter record each update and whether it came from cache.
 */
package com.mimelor.royalprincesssistersmakeup;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.cache.DiskCacheStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import billing.PlayBilling;
import lb.moregame.LBMoreGameData;
import lb.moregame.LBMoreGameData.AppInfo;
import lb.moregame.LBMoreGameDataCenter;
import wj.utils.WJUtils;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Package of the app under test: metaData() looks up its package info, and more-game entries
     * with this ID are expected to be dropped.
     */
    private static final String APP_ID = "com.dratara.royalprincesssistersmakeup";

    private HttpServer server;
    private String url;
    // 服务器返回的内容
    private volatile String body;
    /**
     * Counts finished responses; it is bumped only after close, so a count means the reply was
     * fully sent.
     */
    private final AtomicInteger served = new AtomicInteger();
    private final List<LBMoreGameData> updates = new ArrayList<>();
    private final List<Boolean> fromCache = new ArrayList<>();

    // 一个游戏的XML
    private String app(String tag, String name, String id, int cellIndex, int iconVersion) {
        // The icon URL points back at the test server so that icon fetches are served and cached,
        // and the name also forms the appUrl used in click assertions.
        return "<" + tag + "><appName>" + name + "</appName><appID>" + id + "</appID><cellIndex>" + cellIndex
                + "</cellIndex><iconUrl>" + url + "/" + name + ".png</iconUrl><iconVersion>" + iconVersion
                + "</iconVersion><appUrl>http://games/" + name + "</appUrl></" + tag + ">";
    }

    private String moreGameXml(int bellaIconVersion) {
        // Apps are listed as Bella (cell 2), this app (cell 0) and Anna (cell 1), so after
        // dropping this app and sorting, the expected order is Anna, Bella. The only banner
        // belongs to this app, and the notifications carry no ID, so both are kept.
        return "<moregame><apps>" + app("app", "Bella", "com.b", 2, bellaIconVersion) + app("app", "Self", APP_ID, 0, 1)
                + app("app", "Anna", "com.a", 1, 1) + "</apps><banners>" + app("banner", "Banner", APP_ID, 0, 1)
                + "</banners><shortcuts>" + app("shortcut", "Star", "com.s", 0, 1) + "</shortcuts><notifications>"
                + "<notification><title>First</title><content>Play</content><appUrl>http://n/1</appUrl></notification>"
                + "<notification><title>Second</title><content>Play</content><appUrl>http://n/2</appUrl></notification>"
                + "</notifications></moregame>";
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port on loopback; url is built from the bound address
        // afterwards.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 means no body, while 0 would mean chunked, so an empty reply is sent
            // as -1.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            served.incrementAndGet();
        });
        server.start();
        url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        body = moreGameXml(1);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    // 等待条件成立，其间运行主线程的消息。
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms, about 5 seconds; idling runs tasks posted to the main
        // thread, and the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Bundle metaData() {
        Context app = RuntimeEnvironment.getApplication();
        // The mutable package info lets tests change meta-data that WJUtils reads later.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(APP_ID).applicationInfo.metaData;
    }

    private static List<Notification> notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    // 启动游戏，更多游戏地址指向本机的测试服务器，等它的下载完成（发出通知）。
    private <T extends royalprincesssistersmakeup> ActivityController<T> launch(Class<T> type) throws InterruptedException {
        // Set before the activity is built, because WJUtils.start reads it during setup.
        metaData().putString("LBMOREGAME_URL", url + "/moregame.xml");
        // setup runs the activity through creation until it is resumed and visible.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        await(() -> !notifications().isEmpty());
        return controller;
    }

    private void update(LBMoreGameDataCenter center, int count) throws InterruptedException {
        center.updateMoreGameData(url + "/moregame.xml", APP_ID);
        // Waits for exactly count callbacks in total across the test.
        await(() -> updates.size() == count);
    }

    private LBMoreGameDataCenter newCenter() {
        LBMoreGameDataCenter center = new LBMoreGameDataCenter();
        center.addUpdateMoreGameXmlCallback((data, cached) -> {
            updates.add(data);
            fromCache.add(cached);
        });
        return center;
    }

    private static List<String> names(List<? extends AppInfo> apps) {
        return apps.stream().map(AppInfo::getAppName).collect(Collectors.toList());
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static String title() {
        // Notifications share one tag and id, so the first entry is the one most recently posted.
        return notifications().get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    // 记录游戏回调的Activity
    public static class Recording extends royalprincesssistersmakeup {
        final List<String> calls = new ArrayList<>();

        @Override
        public void iapSuccess(String sku) {
            calls.add("iap " + sku);
        }

        @Override
        public void moregameDialogOpened() {
            calls.add("opened");
        }

        @Override
        public void moregameAppClicked(String packagename) {
            calls.add("clicked " + packagename);
        }
    }

    @Test
    public void launchAndLifecycle() throws Exception {
        ActivityController<royalprincesssistersmakeup> controller = launch(royalprincesssistersmakeup.class);
        royalprincesssistersmakeup game = controller.get();
        assertSame(game, WJUtils.getInstance().getActivity());
        assertSame(game, royalprincesssistersmakeup.getAd());
        assertSame(game, royalprincesssistersmakeup.getInstance());
        // The ad layer sits directly in the content view.
        assertSame(game.findViewById(android.R.id.content), game.getLayout().getParent());
        System.out.println("launched " + WJUtils.getInstance().getActivity() + ", ads " + logs("AdNetwork") + ", billing " + logs("PlayBilling"));
        // Ad networks are expected to start during launch in this order, with billing registered
        // once.
        assertEquals(asList("started ChartBoost", "started ChartBoost Video", "started AppLovin", "started AdColony",
                "started Vungle", "started MMedia for AdMob"), logs("AdNetwork"));
        assertEquals(asList("registered"), logs("PlayBilling"));

        controller.pause();
        assertTrue(WJUtils.getInstance().isAppPaused());
        controller.resume();
        assertFalse(WJUtils.getInstance().isAppPaused());
        controller.pause().stop();
        System.out.println("stopped, paused: " + WJUtils.getInstance().isAppPaused());
        assertTrue(WJUtils.getInstance().isAppPaused());
        // restart passes through onStart, which clears the paused flag.
        controller.restart();
        assertFalse(WJUtils.getInstance().isAppPaused());
        // Destroying disposes billing, which shows up as a second log line.
        controller.resume().pause().stop().destroy();
        System.out.println("destroyed, billing " + logs("PlayBilling"));
        assertEquals(asList("registered", "disposed"), logs("PlayBilling"));
    }

    @Test
    public void moreGamesDialogAndBack() throws Exception {
        Recording game = launch(Recording.class).get();
        // Items are Anna, Bella: this app's entry is dropped and the rest are sorted by cell.
        royalprincesssistersmakeup.showMore();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(asList("Anna", "Bella"), asList(shadowOf(dialog).getItems()));
        assertSame(game, royalprincesssistersmakeup.hideMore());
        assertFalse(dialog.isShowing());

        royalprincesssistersmakeup.showMore();
        // Item 1 is Bella, which is not installed, so a view intent to its appUrl is started after
        // the opened, opened, clicked sequence.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(asList("opened", "opened", "clicked com.b"), game.calls);
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://games/Bella", opened.getDataString());

        // 返回键先关闭更多游戏，再只在主界面退出游戏。
        royalprincesssistersmakeup.showMore();
        // The first back press only closes the dialog; the activity keeps running.
        game.onBackPressed();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(game.isFinishing());
        royalprincesssistersmakeup.mainScreenFalse();
        // Off the main screen, back does nothing.
        game.onBackPressed();
        assertFalse(game.isFinishing());
        assertSame(game, royalprincesssistersmakeup.mainScreenTrue());
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    @Test
    public void bannerAndAdDialog() throws Exception {
        royalprincesssistersmakeup game = launch(royalprincesssistersmakeup.class).get();
        game.adshow();
        // The banner is the layer's first child and comes from the first started network.
        TextView banner = (TextView) game.getLayout().getChildAt(0);
        assertEquals("ChartBoost ad", banner.getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
        game.adup();
        assertEquals(0, ((AbsoluteLayout.LayoutParams) banner.getLayoutParams()).y);
        game.addown();
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) banner.getLayoutParams();
        // The bottom y equals the layer height minus the banner height; y > 0 shows the layer had
        // been measured.
        assertEquals(game.getLayout().getHeight() - params.height, params.y);
        assertTrue(params.y > 0);
        game.adhide();
        assertEquals(View.GONE, banner.getVisibility());

        assertSame(game, game.showAdDialog());
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ad.isShowing());
        assertEquals("ChartBoost", shadowOf(ad).getTitle().toString());
        // The dialog is expected to be non-cancelable through this wrapper.
        assertFalse(shadowOf(ad).isCancelable());
    }

    @Test
    public void activityResultAndLanguage() throws Exception {
        Recording game = launch(Recording.class).get();
        // Without a paid product, the result reports nothing, so no callback is recorded.
        game.onActivityResult(1001, -1, new Intent());
        assertTrue(game.calls.isEmpty());
        PlayBilling.setPaidProduct("gems");
        try {
            game.onActivityResult(1001, -1, new Intent());
        } finally {
            // Reset in finally so the paid product does not leak into other tests.
            PlayBilling.setPaidProduct(null);
        }
        assertEquals(asList("iap gems"), game.calls);

        royalprincesssistersmakeup.call_multilang("fr");
        // The resources' first locale follows the language switch.
        assertEquals("fr", game.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void updateDropsThisAppSortsNotifiesAndEvictsChangedIcons() throws Exception {
        launch(royalprincesssistersmakeup.class);
        // Launch posts the first notification, moving the counter to 1, and sends one shortcut
        // broadcast.
        assertEquals("First", title());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        // 图标按URL缓存。
        NoHttp.startRequestSync(NoHttp.createStringRequest(url + "/Bella.png"));
        NoHttp.startRequestSync(NoHttp.createStringRequest(url + "/Anna.png"));

        LBMoreGameDataCenter center = newCenter();
        // A counter of 1 over two notifications shows Second; the shortcut was already marked, so
        // there is no new broadcast.
        update(center, 1);
        LBMoreGameData data = updates.get(0);
        assertEquals(asList("Anna", "Bella"), names(data.getAppInfoList()));
        assertTrue(data.getBannerInfoList().isEmpty());
        assertEquals(asList("Star"), names(data.getShortcutInfoList()));
        assertEquals(2, data.getNotificationInfoList().size());
        assertEquals("Second", title());
        // 快捷方式只创建一次。
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());

        // Only Bella's icon version changes, from 1 to 2.
        body = moreGameXml(2);
        assertNotNull(DiskCacheStore.INSTANCE.get(url + "/Bella.png"));
        update(center, 2);
        // The changed icon is evicted while Anna's stays, and counter 2 mod 2 wraps back to First.
        assertNull(DiskCacheStore.INSTANCE.get(url + "/Bella.png"));
        assertNotNull(DiskCacheStore.INSTANCE.get(url + "/Anna.png"));
        assertEquals("First", title());
    }

    @Test
    public void cacheAnswersWhenServerIsGone() throws Exception {
        launch(royalprincesssistersmakeup.class);
        LBMoreGameDataCenter center = newCenter();
        // The data center is expected to start enabled from the XML cached at launch, yet with no
        // current data.
        assertTrue(center.isMoregameEnabled());
        assertNull(center.getCurrentMoreGameData());

        // With the server gone, the update is answered from cache and that data becomes current.
        server.stop(0);
        update(center, 1);
        assertEquals(asList(true), fromCache);
        assertSame(updates.get(0), center.getCurrentMoreGameData());

        // Without the cached XML under that key, a new center starts disabled.
        DiskCacheStore.INSTANCE.remove("moregamexml");
        assertFalse(newCenter().isMoregameEnabled());
    }

    @Test
    public void brokenOrEmptyBodyKeepsCurrentData() throws Exception {
        launch(royalprincesssistersmakeup.class);
        LBMoreGameDataCenter center = newCenter();
        update(center, 1);
        for (String broken : asList("<moregame><apps>" + app("app", "Anna", "com.a", 1, 1)
                + "<app><appID>com.x</appID><cellIndex>x</cellIndex></app></apps></moregame>", "")) {
            body = broken;
            // Waits for the server to answer this request, then idles 20 more rounds so any late
            // callback would arrive before the checks.
            int count = served.get() + 1;
            center.updateMoreGameData(url + "/moregame.xml", APP_ID);
            await(() -> served.get() == count);
            for (int i = 0; i < 20; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, updates.size());
            assertSame(updates.get(0), center.getCurrentMoreGameData());
        }
    }

    @Test
    public void oldMoreGameConfigIsRefused() throws Exception {
        launch(royalprincesssistersmakeup.class);
        // Version 1 in the meta-data is expected to be refused: an error dialog appears and the
        // server sees only the launch request.
        metaData().putInt("LBMOREGAME_VERSION", 1);
        newCenter().updateMoreGameData(url + "/moregame.xml", APP_ID);
        assertEquals("错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(1, served.get());
    }

    @Test
    public void nativeAdViewCallbackOnChangeOnly() {
        LBMoreGameDataCenter center = new LBMoreGameDataCenter();
        List<View> changes = new ArrayList<>();
        center.setOnNativeAdViewChangedCallback(changes::add);
        View view = new View(RuntimeEnvironment.getApplication());
        center.setNativeAdView(view);
        // Setting the same view again fires no callback, so changes holds the view and then null.
        center.setNativeAdView(view);
        assertSame(view, center.getNativeAdView());
        center.setNativeAdView(null);
        assertEquals(asList(view, null), changes);
    }
}
