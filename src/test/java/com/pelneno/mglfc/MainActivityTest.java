/*
 * Robolectric tests of the main activity's web view: the first load, the progress bar and the
 * error overlay, all driven by calling the web clients' callbacks directly, plus back-key
 * navigation with a confirm-before-exit toast and the volume keys. Each test gets a freshly set-up
 * activity from setUp, and key presses go straight to onKeyDown.
 */
package com.pelneno.mglfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Site root the activity must load on start; the other pages in the tests are built by
     * appending to it.
     */
    private static final String URL = "http://mglfc.example/";

    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.web_view);
    }

    private boolean press(int keyCode) {
        // Calls onKeyDown directly with a down event, so the result is whether the activity
        // reports the key as handled.
        return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void startLoadsSiteAndProgressBarFollowsLoad() {
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        ProgressBar bar = activity.findViewById(R.id.progress_bar);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Full progress hides the bar; a later value of 40 shows it again and sets that progress.
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        // A link on the same site returns false, so the web view loads it itself.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, URL + "news"));
    }

    @Test
    public void loadErrorShowsRetryThatReloads() {
        View error = activity.findViewById(R.id.layout_error);
        assertEquals(View.GONE, error.getVisibility());
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", URL);
        assertEquals(View.VISIBLE, error.getVisibility());
        // Clicking the overlay must hide it and reload exactly once.
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void backGoesToPreviousPageThenAsksBeforeExit() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The finished pages are news, root, news; one back press then loads the root URL, which
        // is reported finished before the next press.
        client.onPageFinished(webView, URL + "news");
        client.onPageFinished(webView, URL);
        client.onPageFinished(webView, URL + "news");
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        client.onPageFinished(webView, URL);
        // On the root, back is handled by showing the exit toast without finishing; only a second
        // press finishes the activity.
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void volumeKeysChangeMusicVolume() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5, up gives 6 and two downs give 4, so each press moves the music stream by
        // one step.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
