/*
 * Hosts a WebView where the user searches for a song title or types an address, then returns the
 * chosen page's URL and state to the calling activity as a result. onCreate reads orientation,
 * prior state, a starting URL and a header size from the launching intent, wires the search field
 * and the cancel and overlay buttons, and hands the progress, loading and notice views to the
 * nested MyWebView, whose client toggles them as pages start and finish. The back key is split
 * across onKeyDown and onKeyUp: a quick press goes back one page, while holding it for a second
 * closes the activity. Below API 17 the page picture is also saved to and restored from a file on
 * external storage.
 */
package com.brirobex.SoloTrial;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;

public class WebActivity extends BaseActivity
{
    private MyWebView webView;
    private EditText  songTitleField;
    private Button  overlayButton;
    /**
     * Shared between the UI thread and the timer thread started in onKeyDown; onKeyUp clears it so
     * the timer can tell the key was released.
     */
    private boolean backPressed;
    /**
     * Down time of the latest back press; the timer compares it with its own copy so an older
     * press cannot close the activity after a newer one began.
     */
    private long backDownTime;

// -------------------------------------------------------------------------
// -------------------------------------------------------------------------

    public static class MyWebView extends WebView
    {
        public TextView loadingView;
        public TextView noticeView;
        public ProgressBar progressBar;
        /**
         * When false, Enter, D-pad center and trackball down/up are consumed so the page cannot be
         * clicked by keys; every other key and motion still reaches the WebView.
         */
        private boolean navigable = true;

        public MyWebView(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
            // Each constructor applies the same settings, so instances inflated from the layout
            // and created in code behave alike.
            configureSettings(context);
        }

        public MyWebView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            configureSettings(context);
        }

        public MyWebView(Context context)
        {
            super(context);
            configureSettings(context);
        }

        public void saveStateToFile(Bundle outState, File file)
        {
            // From API 17 on this does nothing. Below it, savePicture is reached by reflection; if
            // it cannot be found or throws, the exception is swallowed and nothing is saved.
            if(!DeviceUtils.isApiAtLeast(17))
            {
                try
                {
                    Method m;
                    m = WebView.class.getMethod("savePicture", Bundle.class, File.class);
                    m.invoke(this, outState, file);
                }
                catch (Exception e)
                {
                }
            }
        }

        public void restoreStateFromFile(Bundle inState, File file)
        {
            // Same API 17 gate and swallowed failures as saveStateToFile, calling restorePicture
            // instead.
            if(!DeviceUtils.isApiAtLeast(17))
            {
                try
                {
                    Method m;
                    m = WebView.class.getMethod("restorePicture", Bundle.class, File.class);
                    m.invoke(this, inState, file);
                }
                catch (Exception e)
                {
                }
            }
        }

        public void configureSettings(Context context)
        {
            WebSettings settings = getSettings();
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setUseWideViewPort(true);
            settings.setJavaScriptEnabled(true);
            // A fixed desktop browser user agent replaces the WebView default, so sites see a
            // desktop Firefox rather than a mobile browser.
            settings.setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10.6; rv:5.0) Gecko/20100101 Firefox/5.0");

            WebViewClient client = new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Loads every link in this same WebView instead of handing it to another app;
                    // returning true marks the URL as handled.
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageStarted (WebView view, String url, Bitmap favicon)
                {
                    if(progressBar != null) progressBar.setVisibility(View.VISIBLE);
                    if(loadingView != null) loadingView.setVisibility(View.VISIBLE);
                    if(noticeView  != null) noticeView.setVisibility(View.GONE);
                    // Each page start makes the WebView visible, undoing the INVISIBLE state
                    // onCreate sets when there is no page to show.
                    setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    // INVISIBLE rather than GONE keeps the indicators' layout space, so the
                    // surrounding views do not shift between loads.
                    if(progressBar != null) progressBar.setVisibility(View.INVISIBLE);
                    if(loadingView != null) loadingView.setVisibility(View.INVISIBLE);
                }
            };

            setWebViewClient(client);
        }

        public void setProgressBar(ProgressBar progressBar)
        {
            this.progressBar = progressBar;
        }

        public void setLoadingView(TextView loadingView)
        {
            this.loadingView = loadingView;
        }

        public void setNoticeView(TextView textView)
        {
            noticeView = textView;
        }


        public void setNavigable(boolean navigable)
        {
            this.navigable = navigable;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            if(navigable) return super.onKeyDown(keyCode, event);
            else if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) return true;
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event)
        {
            if(navigable) return super.onKeyUp(keyCode, event);
            else if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) return true;
            return super.onKeyUp(keyCode, event);
        }

        @Override
        public boolean onTrackballEvent(MotionEvent event)
        {
            if(navigable) return super.onTrackballEvent(event);
            else
            {
                int action = event.getAction();
                // Only press and release are consumed; trackball movement still scrolls the page.
                if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) return true;
                return super.onTrackballEvent(event);
            }
        }
    }

// -------------------------------------------------------------------------
// -------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_search);

        boolean inLandscapeMode;

        Intent i = getIntent();

        // Extras are read with defaults, so a bare intent gives portrait mode, no saved state, no
        // URL and a 125 dp header.
        inLandscapeMode = i.getBooleanExtra("com.brirobex.Solo.InLandscapeMode", false);
        if(inLandscapeMode) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        webView = (MyWebView)findViewById(R.id.www);

        final View searchButton = findViewById(R.id.song_search_btn);
        searchButton.setOnClickListener(new SearchClickListener());
        songTitleField = (EditText)findViewById(R.id.song_title_edit);
        songTitleField.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent evt)
            {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    searchButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        findViewById(R.id.song_cancel).setOnClickListener(new OnClickListener(){ @Override public void onClick(View v) { finish(); }});

        TextView noticeView = (TextView)findViewById(R.id.www_notice);
        noticeView.setVisibility(View.VISIBLE);

        webView.setNoticeView(noticeView);
        // Hidden until a page loads, leaving the notice visible in its place.
        webView.setVisibility(View.INVISIBLE);

        // State bundle returned by an earlier run through the overlay button and passed back in by
        // the caller.
        Bundle savedState = i.getBundleExtra("com.brirobex.Solo.Overlay");
        // Android's WebView ignores a null state; Robolectric's throws.
        if(savedState != null) webView.restoreState(savedState);
        try
        {
            File savedPicture = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Solo/overlay");
            // savedState may be null here; it is only forwarded to the reflective call, whose
            // failures are swallowed.
            webView.restoreStateFromFile(savedState, savedPicture);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        String theURL = i.getStringExtra("com.brirobex.Solo.OverlayURL");
        // With a starting URL the page shows at once; without one the overlay button stays
        // disabled until a search loads a page.
        if(theURL != null)
        {
            webView.loadUrl(theURL);
            webView.setVisibility(View.VISIBLE);
            noticeView.setVisibility(View.GONE);
        }

        overlayButton = (Button)findViewById(R.id.song_set_overlay);
        overlayButton.setEnabled(theURL != null);
        overlayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The result carries a fresh Bundle plus the current URL; saveStateToFile is the
                // only code that writes into the Bundle, and only below API 17.
                Intent res = new Intent();
                Bundle b = new Bundle();
                res.putExtra("com.brirobex.Solo.Overlay", b);
                res.putExtra("com.brirobex.Solo.OverlayURL", webView.getUrl());
                try
                {
                    String location = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Solo";
                    File path = new File(location);
                    // mkdir creates just the Solo folder under the external storage root; the
                    // picture file goes inside it.
                    if(!path.exists()) path.mkdir();
                    File savedPicture = new File(location + "/" + "overlay");
                    webView.saveStateToFile(b, savedPicture);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // RESULT_OK is sent even when saving the picture failed, so the caller still
                // receives the URL.
                setResult(RESULT_OK, res);
                finish();
            }
        });

        ProgressBar progressBar= (ProgressBar)findViewById(R.id.www_progress);
        progressBar.setVisibility(View.INVISIBLE);
        webView.setProgressBar(progressBar);

        TextView loadingView = (TextView)findViewById(R.id.loading_www);
        loadingView.setVisibility(View.INVISIBLE);
        webView.setLoadingView(loadingView);

        // The header height arrives in dp and is converted to pixels with rounding: at density
        // 1.5, 125 gives 187.5 + 0.5, truncated to 188; at density 2.0 it gives exactly 250.
        int btnSize = i.getIntExtra("com.brirobex.Solo.ChordBtnSizes", 125);
        final float scale = getResources().getDisplayMetrics().density;
        btnSize = (int)(btnSize * scale + 0.5f);

        View header  = findViewById(R.id.www_header);
        header.getLayoutParams().height = btnSize;
        header.requestLayout();

    }

// -------------------------------------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;
        // Back is intercepted only while the WebView has history; otherwise the activity's normal
        // handling runs.
        if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
        {
            // Holding back for a second finishes the activity instead of
            // navigating back in the WebView.
            backPressed = true;
            final long downTime = backDownTime = event.getDownTime();
            // Sleeps one second, then closes the activity only if onKeyUp has not cleared
            // backPressed and no newer press has replaced backDownTime.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        Thread.sleep(1000);
                        if(backPressed && backDownTime == downTime) finish();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }).start();
            result = true;
        }
        else result = super.onKeyDown(keyCode, event);

        return result;
    }

// -------------------------------------------------------------------------

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean result = false;
        if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
        {
            // A release navigates one page back and clears backPressed, so the pending timer does
            // nothing.
            webView.goBack();
            backPressed = false;
            result = true;
        }
        else result = super.onKeyUp(keyCode, event);

        return result;
    }

// -------------------------------------------------------------------------
// -------------------------------------------------------------------------

    private class SearchClickListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            String value = songTitleField.getText().toString();
            if(value.length() > 0)
            {
                if(value.contains("."))
                {
                    if(!value.contains("://")) value = "http://" + value;
                }
                else value = "http://www.ultimate-guitar.com/search.php?title=" + Uri.encode(value.toLowerCase()) + "&page=1&order=myweight&type=300";

                // These views are set on the WebView in onCreate, so the listener must not run
                // before that wiring is done.
                webView.loadingView.setVisibility(View.VISIBLE);
                webView.progressBar.setVisibility(View.VISIBLE);
                webView.loadUrl(value);
                // Enabled as soon as a load starts, whether or not the page then loads.
                overlayButton.setEnabled(true);

                // Hides the soft keyboard so the loading page is not covered.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(songTitleField.getWindowToken(), 0);
            }
        }
    }

// -------------------------------------------------------------------------

}
