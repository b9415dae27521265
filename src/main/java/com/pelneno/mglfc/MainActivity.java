/*
 * Hosts one WebView showing the site and turns a special share link from the page into a native
 * share flow. Page loads drive a progress bar, an error overlay and a most-recent-first URL
 * history that the back key walks. A share link is split into image addresses and a title. The
 * images are downloaded one after another into the cache folder, and the share popup opens only
 * after the last one, with the saved paths. When the history is down to one page, the back key
 * falls through to a press-twice-to-exit check.
 */
package com.pelneno.mglfc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.pelneno.mglfc.view.MyProgressDialog;
import com.pelneno.mglfc.view.MySharePop;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String URL = "http://mglfc.example/";

    private static final String TAG = "MainActivity";

    //返回按钮点击的次数
    private int mBackKeyPressedTimes = 0;
    //音量控制
    private AudioManager mAudioManager;
    //网页记录
    private List<String> mHistory = new ArrayList<>();

    private ProgressBar progress_bar;
    private WebView web_view;
    //请求网络错误时的布局
    private LinearLayout layout_error;

    //分享标题
    private String shareMsg;
    //多张图片集合
    private ArrayList<String> listImg = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Makes the hardware volume keys change media volume while this activity is in front, the
        // same stream onKeyDown adjusts.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        init();
    }

    private void init() {
        layout_error = findViewById(R.id.layout_error);
        // Tapping the error overlay retries the failed page and hides the overlay; onReceivedError
        // shows it again if the retry fails too.
        layout_error.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        web_view.reload();
                        layout_error.setVisibility(View.GONE);
                    }
                }
        );
        progress_bar = findViewById(R.id.progress_bar);
        web_view = findViewById(R.id.web_view);
        //设置编码
        web_view.getSettings().setDefaultTextEncodingName("UTF-8");
        web_view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.getSettings().setSupportZoom(true);
        //设置自适应屏幕，两者合用
        web_view.getSettings().setUseWideViewPort(true);
        web_view.getSettings().setLoadWithOverviewMode(true);
        //设置进度显示显示
        web_view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // WebView reports progress from 0 to 100; anything below 100 means a load is
                // running, so the bar is shown again if an earlier load hid it.
                if (newProgress == 100) {
                    progress_bar.setVisibility(View.GONE);//加载完网页进度条消失
                } else {
                    if (View.GONE == progress_bar.getVisibility()) {
                        progress_bar.setVisibility(View.VISIBLE);//开始加载网页时显示进度条
                    }
                    progress_bar.setProgress(newProgress);//设置进度值
                }
            }
        });

        MyWebViewClient webViewClient = new MyWebViewClient();
        web_view.setWebViewClient(webViewClient);
        // The first load starts here, and its onPageFinished seeds mHistory with the start page.
        web_view.loadUrl(URL);
    }

    /**
     * 下载图片
     * @param picArr
     * @param position
     */
    private void downloadImage(final String[] picArr, final int position) {
        // On success the callback chains to the next index, so images download strictly one at a
        // time in array order and listImg keeps that order.
        String url = picArr[position];
        if(!url.contains("http")){
            url = "http://" + url;
        }
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Files are named by index (share0.jpg, share1.jpg and so on), so each new share
                // overwrites the files of the previous one.
                String imageName = "share"+position+".jpg";
                String path = Constant.DEFAULT_CACHE_FOLDER + File.separator + imageName;
                try {
                    File file = new File(path);
                    // Creates the cache folder on first use; opening the stream below needs it to
                    // exist.
                    file.getParentFile().mkdirs();
                    FileOutputStream ostream = new FileOutputStream(file);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
                    } finally {
                        ostream.close();
                    }
                    // Only fully written paths are added; a write error skips this image, but the
                    // chain still continues.
                    listImg.add(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Example: with three addresses, indexes 0 and 1 recurse, and index 2 closes the
                // progress dialog and opens the popup.
                if(position < picArr.length - 1){
                    downloadImage(picArr, position+1);
                }else {
                    MyProgressDialog.dismiss();
                    MySharePop.show(MainActivity.this, web_view, listImg, shareMsg);
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // A failed download ends the chain: later images are not fetched and no popup is
                // shown.
                MyProgressDialog.dismiss();
                Toast.makeText(MainActivity.this, "分享失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) { }
        };
        // Picasso holds targets only weakly, so the tag keeps a strong reference until the
        // callback runs; each call replaces the previous target.
        web_view.setTag(target);
        Picasso.with(this).load(url).into(target);
    }

    @Override
    protected void onDestroy() {
        // Detaches child views and releases the WebView before the activity itself is torn down.
        web_view.removeAllViews();
        web_view.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // mHistory holds distinct URLs with the current page first. Example: from [C, B, A], C
            // is removed and B is loaded; B's onPageFinished moves it to the front, leaving [B,
            // A].
            if (mHistory.size() > 1) {
                mHistory.remove(0);//先把当前url从list中删除
                web_view.loadUrl(mHistory.get(0));
                consumed = true;
            } else {
                // With no earlier page left, a first press only warns and arms the flag; a second
                // press within two seconds finishes the activity.
                if (mBackKeyPressedTimes == 0) {
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    mBackKeyPressedTimes = 1;
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } finally {
                                // The flag is cleared after two seconds even if the sleep is
                                // interrupted, so the next press warns again.
                                mBackKeyPressedTimes = 0;
                            }
                        }//延时两秒钟，大于则不退出
                    }.start();
                    consumed = true;
                } else {
                    finish();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI);
            consumed = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
            consumed = true;
        }
        // Returning false for other keys leaves them to default handling.
        return consumed;
    }

    /**
     * Intercepts share links, records finished pages in mHistory and shows the error overlay when
     * a load fails.
     */
    public class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean isAction = true;
            if(url.contains("protocol://function/")){
                String _url = url.replace("protocol://function/", "");
                String[] allArr = _url.split("#");
                // split drops trailing empty strings, so this is reached only when the remainder
                // consists solely of # characters.
                if (allArr.length == 0) {
                    return true;
                }
                if (allArr.length > 1) {
                    shareMsg = allArr[1];
                    try {
                        // Turns percent escapes and + into text; on a malformed escape the raw,
                        // undecoded text stays as the title.
                        shareMsg = URLDecoder.decode(shareMsg);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                } else {
                    shareMsg = "";
                }
                String[] picArr = allArr[0].split("&");
                // Cleared before each new download run so the popup receives only this share's
                // images.
                listImg.clear();
                MyProgressDialog.show(MainActivity.this, "请稍候...");
                downloadImage(picArr, 0);
            }else {
                // Other URLs get the default behaviour, letting the WebView load them itself.
                isAction = super.shouldOverrideUrlLoading(view, url);
            }
            return isAction;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Removing first keeps each URL only once, so revisiting a page moves it to the front
            // instead of duplicating it.
            mHistory.remove(url);
            mHistory.add(0, url);//最新的url放在最前面
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The overlay stays visible until the user taps it.
            layout_error.setVisibility(View.VISIBLE);
        }
    }

}
