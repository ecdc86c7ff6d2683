/*
 * Plays the video named by the launching intent's data URI in a black, screen-on,
 * screenshot-blocking window with hidden system bars. onCreate checks the network first and stops
 * behind a dialog when there is none. It then picks one of two modes: a file-like URI goes to a
 * VideoView with a MediaController, and anything else loads in a JavaScript-enabled web view, with
 * YouTube and Vimeo page links rewritten to their embed players. Each mode fills only its own view
 * fields, which is why onDestroy checks them for null. Focus changes, and below KitKat a delayed
 * runnable, keep re-applying the fullscreen system UI flags.
 */
package com.evririo.projects;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.evririo.kutils.LocaleHelper;
import com.evririo.kutils.extention.ExtensionsKt;
import com.evririo.projects.vanoord.R;
import com.evririo.projects.view.web.VideoEnabledWebChromeClient;
import com.evririo.projects.view.web.VideoEnabledWebView;

/**
 * Activity to manage video playback.
 * It manages raw videos and web videos.
 */
public class VideoActivity extends AppCompatActivity {
    /**
     * Matched case-sensitively against the end of the URI's last path segment, so "clip.mp4"
     * counts as raw and "clip.MP4" goes the web path.
     */
    private static String VIDEO_EXTENSIONS[] = {".mp4", ".3gp", ".webm"};

    /**
     * Only the fields of the mode chosen in onCreate are assigned; the others stay null for the
     * activity's lifetime.
     */
    private ProgressBar progressBar;
    private VideoView videoView;
    private VideoEnabledWebView webView;
    private MediaController mediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // Without a data URI there is nothing to play, so the activity fails to start instead of
        // showing an empty screen.
        if (uri == null) {
            throw new IllegalArgumentException("Missing data uri. Should point to a valid video file.");
        }

        // FLAG_SECURE keeps the video out of screenshots and non-secure displays;
        // FLAG_KEEP_SCREEN_ON stops the screen timing out during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        setupImmersiveSticky();

        // Set the status and navigation bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#cc000000"));
            getWindow().setNavigationBarColor(Color.parseColor("#cc000000"));
        }
        // The check runs before any content view is set, so when offline the activity shows only
        // the dialog over the black background, and its cancel button finishes the activity.
        if (handleNoInternet())
            return;
        if (isRawVideo(uri)) {
            setRawVideo(uri);
        } else {
            setWebVideo(uri);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The context returned by LocaleHelper.onAttach becomes this activity's base context, so
        // every resource lookup here goes through it.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    private boolean isRawVideo(Uri uri) {
        String filename = uri.getLastPathSegment();
        for (String videoFormat : VIDEO_EXTENSIONS) {
            if (filename != null && filename.endsWith(videoFormat)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows an alert dialog when no connection is available.
     * @return true if the alert dialog is shown because of no connection
     */
    private boolean handleNoInternet() {
        if (!ExtensionsKt.hasNetworkConnection(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(android.R.string.VideoView_error_title)
                    .setMessage(R.string.err_no_connection)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
            return true;
        }
        return false;
    }

    private void setRawVideo(Uri videoUri) {
        setContentView(R.layout.activity_video);

        videoView = findViewById(R.id.video_videoview);
        progressBar = findViewById(R.id.video_loading_view);

        // The second argument enables the fast-forward and rewind buttons.
        mediaController = new MediaController(this, true) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Hack to close video view with back button
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    // Back is swallowed on key down and acted on at key up, so one press triggers
                    // onBackPressed once even while the controller has focus.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        return true;
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        // Take action when the user hits the back button
                        ((Activity)getContext()).onBackPressed();
                        return true;
                    }
                }
                return super.dispatchKeyEvent(event);
            }
        };
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The spinner from the layout stays visible from setVideoURI until the player is
                // prepared.
                progressBar.setVisibility(View.GONE);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, final int extra) {

                // Malformed or unsupported media is handed, with the original URI, to whichever
                // app handles ACTION_VIEW; NO_HISTORY keeps that app off the back stack once left,
                // and this activity closes.
                if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED || extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                    // Try to open the video with an external player
                    Intent intent = new Intent(Intent.ACTION_VIEW, getIntent().getData());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    finish();
                } else {
                    new AlertDialog.Builder(VideoActivity.this)
                            .setTitle(android.R.string.VideoView_error_title)
                            .setMessage(android.R.string.VideoView_error_text_unknown)
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                }
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own and does not call a completion listener.
                return true;
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            videoView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @SuppressLint("NewApi")
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // The layout spans under the system bars, so padding the controller by the
                    // window insets keeps its buttons clear of them; consuming the insets stops
                    // them reaching other views.
                    mediaController.setPadding(insets.getSystemWindowInsetLeft(),
                            insets.getSystemWindowInsetTop(),
                            insets.getSystemWindowInsetRight(),
                            insets.getSystemWindowInsetBottom());
                    return insets.consumeSystemWindowInsets();
                }
            });
        }
        // start is called before preparation finishes; VideoView defers actual playback until the
        // player is prepared.
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(videoUri);
        videoView.start();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebVideo(Uri uri) {
        setContentView(R.layout.activity_video_web);

        progressBar = findViewById(R.id.video_loading_view);
        webView = findViewById(R.id.video_webview);
        webView.setBackgroundColor(Color.BLACK);

        // A second, centered spinner, separate from the layout's progressBar, is given to the
        // chrome client together with the two layouts and the web view.
        ProgressBar progress = new ProgressBar(this);
        progress.setIndeterminate(true);
        progress.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        ViewGroup videoLayout = findViewById(R.id.video_layout);
        ViewGroup videoContainer = findViewById(R.id.video_container);

        VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(videoLayout, videoContainer, progress, webView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                VideoActivity.this.progressBar.setProgress(progress);
                // Progress 45 shows the bar; 0 and 100 both hide it, so it is gone before loading
                // begins and once the page has loaded.
                boolean loading = progress > 0 && progress < 100;
                VideoActivity.this.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);

            }
        };
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
            }
        });
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }
        });

        // The embed players for YouTube and Vimeo run on JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        Uri embedVideoLink = getEmbeddedLink(uri);
        webView.loadUrl(embedVideoLink.toString());
    }

    /**
     * Get embed video link for youtube and vimeo videos, for example a
     * youtu.be link is transformed to https://www.youtube.com/embed/ followed
     * by its last path segment.
     * @param uri : The url of the video
     * @return The embed url link, or the given uri if no embed link is known
     */
    private Uri getEmbeddedLink(Uri uri) {
        // With no host, as in a relative URI, there is no provider to match, so the link is loaded
        // unchanged.
        String host = uri.getHost();
        if (host == null)
            return uri;
        if (host.endsWith("youtube.com")) {
            String videoId = uri.getQueryParameter("v");
            return Uri.parse("https://www.youtube.com/embed/" + videoId);
        }
        if (host.endsWith("youtu.be")) {
            String videoId = uri.getLastPathSegment();
            return Uri.parse("https://www.youtube.com/embed/" + videoId);
        }
        if (host.endsWith("vimeo.com") && TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
            String videoId = uri.getLastPathSegment();
            return Uri.parse("https://player.vimeo.com/video/" + videoId + "?autoplay=1");
        }
        return uri;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopPlayback releases the media player of the raw mode.
        if (videoView != null) videoView.stopPlayback();
        // webView is null in video mode; destroying it ends a web video's playback.
        if (webView != null) webView.destroy();
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The two flag sets differ only in SYSTEM_UI_FLAG_HIDE_NAVIGATION: the navigation bar is
        // hidden while the window has focus and stays visible, with the other flags kept, while a
        // dialog or another window holds focus.
        int flag = hasFocus ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LOW_PROFILE |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY :
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LOW_PROFILE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(flag);
    }

    private void setupImmersiveSticky() {
        // From KitKat on, IMMERSIVE_STICKY hides the bars again by itself; below it, the listener
        // and runnable here re-hide them by calling onWindowFocusChanged with the current focus.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            final Handler handler = new Handler();
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    onWindowFocusChanged(hasWindowFocus());
                }
            };
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // when the system bars are shown again, this Runnable
                            // re-applies the fullscreen flags after 3 seconds
                            handler.removeCallbacks(r);
                            // Pending runs are removed first, so repeated visibility changes leave
                            // at most one queued re-hide; when the fullscreen flag is still set
                            // nothing is queued.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                handler.postDelayed(r, 3000);
                            }
                        }
                    });
        }
    }
}
