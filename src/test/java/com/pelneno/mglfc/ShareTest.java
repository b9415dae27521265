package com.pelneno.mglfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private HttpServer server;
    private String host;
    private WebView webView;
    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] body = png.toByteArray();
        // Port 0 lets the system pick a free port, which is read back into host; the server
        // answers a 4x4 PNG for any path ending in .png and a 404 otherwise.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().endsWith(".png");
            // A length of -1 sends the headers with no body, as the 404 case needs.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        host = "127.0.0.1:" + server.getAddress().getPort();
        webView = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.web_view);
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Closes any panel a test left showing before the server stops.
        PopupWindow pop = app.getLatestPopupWindow();
        if (pop != null) {
            pop.dismiss();
        }
        server.stop(0);
    }

    /**
     * Polls for up to 10 seconds; each round advances the paused main looper by 100 ms so posted
     * results run, then sleeps 20 ms so the download threads can progress.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Opens the share link as the page would, and waits for its progress dialog to close. */
    private void open(String link) throws InterruptedException {
        // The override must return true, so the activity handles the link itself, and it must show
        // a progress dialog with the wait message at once.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "protocol://function/" + link));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请稍候...", shadowOf((ProgressDialog) dialog).getMessage());
        waitFor(() -> !dialog.isShowing());
    }

    /** Shares two images with the given text part and taps one item of the panel. */
    private Intent send(String text, int item) throws InterruptedException {
        open("http://" + host + "/a.png&" + host + "/b.png" + text);
        PopupWindow pop = app.getLatestPopupWindow();
        assertTrue(pop.isShowing());
        pop.getContentView().findViewById(item).performClick();
        assertFalse(pop.isShowing());
        // Null when no activity was started, as when the start failed.
        return app.getNextStartedActivity();
    }

    @Test
    public void shareLinkSavesImagesAndOpensPanel() throws Exception {
        open("http://" + host + "/a.png&" + host + "/b.png#%E4%BD%A0%E5%A5%BD");
        // Images are saved by their position in the link, share0.jpg then share1.jpg.
        assertTrue(new File(Constant.DEFAULT_CACHE_FOLDER, "share0.jpg").length() > 0);
        assertTrue(new File(Constant.DEFAULT_CACHE_FOLDER, "share1.jpg").length() > 0);
        assertTrue(app.getLatestPopupWindow().isShowing());
    }

    @Test
    public void recreatedActivityOpensItsOwnPanel() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().findViewById(R.id.web_view);
        open(host + "/a.png");
        PopupWindow first = app.getLatestPopupWindow();
        // After recreate, webView points at the new activity's view, and opening again must show a
        // new panel; the old one is dismissed by hand because tearDown only reaches the latest.
        webView = controller.recreate().get().findViewById(R.id.web_view);
        open(host + "/a.png");
        assertNotSame(first, app.getLatestPopupWindow());
        assertTrue(app.getLatestPopupWindow().isShowing());
        first.dismiss();
    }

    @Test
    public void failedDownloadClosesDialogAndTellsUser() throws Exception {
        // A .jpg path gets a 404, so the dialog must still close, a failure toast must appear and
        // no panel may open.
        open(host + "/missing.jpg");
        assertEquals("分享失败，请重试", ShadowToast.getTextOfLatestToast());
        assertNull(app.getLatestPopupWindow());
    }

    @Test
    public void panelSendsImagesToEachApp() throws Exception {
        String[][] targets = {
                {"com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"},
                {"com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"},
                {"com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"}};
        int[] items = {R.id.tv_friend, R.id.tv_circle, R.id.tv_qq};
        // The stream must list both cached files in order, and only item index 1 carries the
        // decoded caption in Kdescription.
        for (int i = 0; i < items.length; i++) {
            Intent intent = send("#%E4%BD%A0%E5%A5%BD", items[i]);
            assertEquals(targets[i][0], intent.getComponent().getPackageName());
            assertEquals(targets[i][1], intent.getComponent().getClassName());
            assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
            assertEquals("image/*", intent.getType());
            assertEquals(Arrays.asList(Uri.fromFile(new File(Constant.DEFAULT_CACHE_FOLDER, "share0.jpg")),
                    Uri.fromFile(new File(Constant.DEFAULT_CACHE_FOLDER, "share1.jpg"))),
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
            assertEquals(i == 1 ? "你好" : null, intent.getStringExtra("Kdescription"));
        }
    }

    @Test
    public void momentsTextIsEmptyWithoutHashAndRawWhenBadlyEncoded() throws Exception {
        // Without '#' the caption is empty rather than missing; '#100%' is not valid
        // percent-encoding, so it passes through unchanged.
        assertEquals("", send("", R.id.tv_circle).getStringExtra("Kdescription"));
        assertEquals("100%", send("#100%", R.id.tv_circle).getStringExtra("Kdescription"));
    }

    @Test
    public void missingAppTellsUserInsteadOfCrashing() throws Exception {
        // Starting an unresolvable intent now throws ActivityNotFoundException, so the tv_qq item
        // reaches the catch in sharePics: nothing starts and the toast shows instead.
        app.checkActivities(true);
        assertNull(send("", R.id.tv_qq));
        assertEquals("未安装该应用，无法分享", ShadowToast.getTextOfLatestToast());
    }
}
