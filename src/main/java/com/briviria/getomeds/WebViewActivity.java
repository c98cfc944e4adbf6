/*
 * Hosts the shop website in a WebView, with a native bottom navigation bar, an account sheet, and
 * overlays for page loading, lost connection, load errors and file saving. onCreate does all of
 * the wiring. It sets up the WebView, two JavaScript bridges and a chrome client that sends page
 * file inputs through an activity-result launcher. It also adds a web client that shows the error
 * panel for main-frame failures and rewrites cookies from saved preferences after each page, and a
 * download listener that hands http(s) links to the system DownloadManager. Base64 files sent by
 * the page are written to Downloads on a worker thread, and the progress and success overlays are
 * updated through runOnUiThread. The navigation helpers check connectivity before switching the
 * WebView against the no-internet and error panels.
 */
package com.briviria.getomeds;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Single screen that owns the WebView and every overlay drawn above it; all view fields are bound
 * in onCreate, and the other methods assume that binding has already run.
 */
public class WebViewActivity extends AppCompatActivity {

    /**
     * The three page URLs below are built from this base, and highlightMenu compares loaded URLs
     * against all four by exact string equality.
     */
    static final String URL_HOME = "https://www.shop.example";
    private static final String URL_CATEGORIES = URL_HOME + "/categories";
    private static final String URL_CART = URL_HOME + "/user/cart";
    private static final String URL_ACCOUNT = URL_HOME + "/user/profile";

    private WebView webView;
    /**
     * Pending WebView file-chooser callback, stored by onShowFileChooser and answered once in the
     * filePickerLauncher result, then cleared.
     */
    private ValueCallback<Uri[]> uploadCallback;
    /**
     * Assigned later in onCreate; it is only used once the page opens a chooser, which happens
     * after onCreate has finished.
     */
    private ActivityResultLauncher<Intent> filePickerLauncher;

    LinearLayout accountSheet;
    View overlay;
    /**
     * Inflated and added over the content in onCreate, then hidden.
     */
    View savingOverlay;
    TextView tvSaving;

    FrameLayout noInternetContainer;
    FrameLayout errorContainer;

    View errorView;
    TextView tvErrorTitle;
    TextView tvErrorMessage;
    MaterialButton btnErrorRetry;
    MaterialButton btnRetry;

    ProgressBar pageLoader;
    View pageOverlay;

    /**
     * Both are stacked over the content with addContentView and start hidden; saveBase64File shows
     * the first, and showSuccessDialog shows the second.
     */
    View downloadOverlay;
    View successOverlay;

    ProgressBar progressCircle;
    TextView txtProgress;
    TextView txtSavedPath;
    Button btnOpenPdf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every id looked up below must exist in this layout, or findViewById returns null and the
        // first call on that view throws.
        setContentView(R.layout.activity_web_view);

        pageOverlay = findViewById(R.id.pageOverlay);
        pageLoader = findViewById(R.id.pageLoader);
        accountSheet = findViewById(R.id.accountSheet);
        overlay = findViewById(R.id.overlay);

        webView = findViewById(R.id.webView);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);   // Remove edge glow/bounce
        webView.setVerticalScrollBarEnabled(false);
        noInternetContainer = findViewById(R.id.noInternetContainer);

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for both bridges and for the evaluateJavascript snippets in the
        // web client.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        // An https page will not load http subresources under this mode.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setOffscreenPreRaster(true);
        webSettings.setDatabaseEnabled(true);

        // Offline support: prefer the cache when there is no network
        if (!NetworkUtil.isConnected(this)) {
            // Connectivity is read only at creation, so the cache mode stays as chosen here even
            // if the network changes later.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        webView.setNetworkAvailable(true);


        // Performance
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null); //force into GPU layers directly.
        // Smooth Scrolling
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(true);
        // Offline support
        if (!NetworkUtil.isConnected(this)) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }


        // Returning true consumes the long press, so the WebView shows no text-selection or
        // context menu.
        webView.setOnLongClickListener(v -> true);
        webView.setLongClickable(false);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollbarOverlay(true);
        webView.setVerticalScrollBarEnabled(true);  // For scroll bar
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setScrollbarFadingEnabled(true);

        // Exposed to page scripts as window.AndroidBridge and given this activity as its context.
        webView.addJavascriptInterface(
                new AndroidBridge(this),
                "AndroidBridge"
        );

        // Lets page scripts hand over base64 file data to be saved in Downloads
        webView.addJavascriptInterface(new Object() {

            // Only methods with this annotation are visible to JavaScript. The call arrives on a
            // WebView background thread, not the UI thread, which is why saveBase64File posts its
            // UI work.
            @JavascriptInterface
            public void saveFile(String base64, String fileName, String mimeType) {
                saveBase64File(base64, fileName, mimeType);
            }

        }, "AndroidDownloader");


        webView.setWebChromeClient(new WebChromeClient() {

            // Returning true obliges the app to call filePathCallback later; the launcher result
            // does so with the chosen Uri, or with null on cancel.
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {

                // Store callback to give back the selected file later
                uploadCallback = filePathCallback;

                // Create an Intent so user can pick a file
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                // Allow only image, pdf, and txt file types
                intent.setType("*/*");
                String[] mimeTypes = {"image/*", "application/pdf", "text/plain"};
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

                // Title for file picker
                Intent chooser = Intent.createChooser(intent, "Select File");

                // Launch the file picker screen
                filePickerLauncher.launch(chooser);

                return true; // tell WebView we handled the file chooser
            }
        });

        // Error pages, page loader and cookie injection.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { // Custom error handle page
                if (request.isForMainFrame()) { // Only for the main page, not for style / js / ajax requests
                    CharSequence desc = error.getDescription();

                    // Error descriptions can be null, so a generic message stands in.
                    showError(
                            "Page Load Failed",
                            desc != null ? desc.toString() : "Something went wrong."
                    );
                }
            }

            @Override
            public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse errorResponse) { // Called for HTTP errors on any resource

                if (!request.isForMainFrame()) return; // Only the main page, not its images / scripts / favicon

                // Example: 404 gives "Page Not Found", 503 gives "Server Error", and 403 falls
                // through to "Error 403" with the generic text.
                int code = errorResponse.getStatusCode();

                if (code == 404) {
                    showError(
                            "Page Not Found",
                            "The page you are looking for does not exist."
                    );
                } else if (code == 500 || code == 502 || code == 503 || code == 504) {
                    showError(
                            "Server Error",
                            "Cannot reach the server right now."
                    );
                } else {
                    showError(
                            "Error " + code,
                            "Something went wrong."
                    );
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Mark stylesheet links as crossorigin anonymous
                view.evaluateJavascript(
                        "document.querySelectorAll('link[rel=\"stylesheet\"]').forEach(l=>" +
                                "l.setAttribute('crossorigin','anonymous'));",
                        null
                );
                // The overlay and spinner fade in at every main-frame start, including reloads and
                // link taps inside the page; onPageFinished fades them out again.
                pageOverlay.setVisibility(View.VISIBLE);
                pageOverlay.animate().alpha(1f).setDuration(500);

                pageLoader.setVisibility(View.VISIBLE);
                pageLoader.animate().alpha(1f).setDuration(500);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Cookies written here are sent with the requests that follow, not with the page
                // that just finished.
                injectCookies(view);
                // Prevent overscroll
                view.evaluateJavascript(
                        "document.documentElement.style.overscrollBehavior='none';" +
                                "document.body.style.overscrollBehavior='none';" +
                                "document.body.style.maxWidth='100vw';",
                        null
                );
                // evaluateJavascript returns a JSON-encoded value, for example "\"complete\"" with
                // the quotes, so contains is used rather than equals. If readyState is still
                // "interactive", the overlay stays up until a later onPageFinished.
                view.evaluateJavascript(
                        "(function() { return document.readyState; })();",
                        value -> {
                            if (value.contains("complete")) {

                                // GONE is set only after the fade, so the overlay stops drawing
                                // and taking touches once it is fully transparent.
                                pageOverlay.animate()
                                        .alpha(0f)
                                        .setDuration(500)
                                        .withEndAction(() -> pageOverlay.setVisibility(View.GONE));

                                pageLoader.animate()
                                        .alpha(0f)
                                        .setDuration(500)
                                        .withEndAction(() -> pageLoader.setVisibility(View.GONE));
                            }
                        }
                );
                super.onPageFinished(view, url);
            }

        });


        // Permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{
                    android.Manifest.permission.READ_MEDIA_IMAGES,
                    android.Manifest.permission.READ_MEDIA_VIDEO,
                    android.Manifest.permission.READ_MEDIA_AUDIO
            }, 1);
        } else {
            requestPermissions(new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
            }, 1);
        }

        // Without this extra the WebView stays blank until a nav item is tapped; checkAndLoad and
        // reloadPage read the same extra.
        String url = getIntent().getStringExtra("startUrl");

        if (url != null) {
            webView.loadUrl(url);
        }

        // Save File Progressor
        savingOverlay = getLayoutInflater().inflate(
                R.layout.progress_saving,
                null
        );

        // addContentView places the view above the existing content at full size. Views added
        // later draw on top, so successOverlay, added last, covers downloadOverlay.
        addContentView(
                savingOverlay,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        );

        savingOverlay.setVisibility(View.GONE);
        tvSaving = savingOverlay.findViewById(R.id.tvSaving);

        // Navigation Bar
        LinearLayout navHome = findViewById(R.id.navHome);
        LinearLayout navCategories = findViewById(R.id.navCategories);
        LinearLayout navCart = findViewById(R.id.navCart);
        LinearLayout navAccount = findViewById(R.id.navAccount);

        // Three items load fixed pages through loadPage's connectivity check; Account opens the
        // bottom sheet instead.
        navHome.setOnClickListener(v -> loadPage(URL_HOME));
        navCategories.setOnClickListener(v -> loadPage(URL_CATEGORIES));
        navCart.setOnClickListener(v -> loadPage(URL_CART));
        navAccount.setOnClickListener(v -> showAccountMenu());

        // Tapping the dim backdrop dismisses the sheet.
        overlay.setOnClickListener(v -> hideAccountMenu());

        TextView btnLogout = findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(v -> {

            hideAccountMenu();

            // The sheet is hidden first so it slides away behind the confirmation dialog.
            new AlertDialog.Builder(this)
                    .setTitle("Logout")
                    .setMessage("Do you want to logout?")
                    .setPositiveButton("Yes", (dialog, which) -> {

                        logoutUser();

                    })
                    .setNegativeButton("No", null)
                    .show();
        });

        TextView btnAccountDetails = findViewById(R.id.btnAccountDetails);
        btnAccountDetails.setOnClickListener(v -> {
            hideAccountMenu();
            loadPage(URL_ACCOUNT);
        });

        // No InterNet layout.
        View noInternetView = getLayoutInflater().inflate(
                R.layout.layout_no_internet,
                noInternetContainer,
                false
        );

        // Inflated with attachToRoot false so the layout params come from the container, then
        // added explicitly.
        noInternetContainer.addView(noInternetView);

// Retry Button
        btnRetry = noInternetView.findViewById(R.id.btnRetry);

        // Retry reloads the start URL, not the page the user was on; the error panel's retry uses
        // reloadPage instead.
        btnRetry.setOnClickListener(v -> checkAndLoad());

        errorContainer = findViewById(R.id.errorContainer);

        errorView = getLayoutInflater().inflate(
                R.layout.layout_error_page,
                errorContainer,
                false
        );

        errorContainer.addView(errorView);

        tvErrorTitle = errorView.findViewById(R.id.tvErrorTitle);
        tvErrorMessage = errorView.findViewById(R.id.tvErrorMessage);
        btnErrorRetry = errorView.findViewById(R.id.btnErrorRetry);
        // Retries the current page, or the start URL if nothing has loaded yet.
        btnErrorRetry.setOnClickListener(v -> reloadPage());

        // WebView Intent downloader
        webView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimeType, contentLength) -> {
            // Reject a missing download link
            if (downloadUrl == null) {
                Toast.makeText(
                                WebViewActivity.this,
                                "Invalid download link",
                                Toast.LENGTH_SHORT
                        )
                        .show();
                return;
            }
            if (downloadUrl.startsWith("data:") || downloadUrl.startsWith("blob:")) {
                // let JS interceptor handle it completely
                return;
            }
            if (!downloadUrl.startsWith("http://") &&
                    !downloadUrl.startsWith("https://")) {
                Toast.makeText(
                        WebViewActivity.this,
                        "Unsupported download request",
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            try {
                String fileName = URLUtil.guessFileName(
                        downloadUrl,
                        contentDisposition,
                        mimeType
                );
                DownloadManager.Request request =
                        new DownloadManager.Request(Uri.parse(downloadUrl));
                request.setTitle(fileName);
                request.setDescription("Downloading...");
                request.setMimeType(mimeType);
                // Sends the WebView's user agent so the server sees the same client that rendered
                // the page.
                request.addRequestHeader("User-Agent", userAgent);
                request.addRequestHeader("Accept", "*/*");
                request.setNotificationVisibility(
                        DownloadManager.Request
                                .VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                );
                // Saves to the shared public Downloads folder. If that folder cannot be used, this
                // call can throw, and the catch below reports it.
                request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        fileName
                );
                DownloadManager manager =
                        (DownloadManager)
                                getSystemService(DOWNLOAD_SERVICE);
                // The returned download id is not kept; progress is shown only in the system
                // notification.
                manager.enqueue(request);
                Toast.makeText(
                        WebViewActivity.this,
                        "Downloading " + fileName,
                        Toast.LENGTH_SHORT
                ).show();
            } catch (Exception e) {
                Toast.makeText(
                        WebViewActivity.this,
                        "Download failed: " + e.getMessage(),
                        Toast.LENGTH_LONG
                ).show();
            }
        });

        // Upload file from user to server.
        filePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Nothing to answer when no chooser is pending.
                    if (uploadCallback == null) return;

                    // A null array tells the WebView the pick was cancelled. Only data.getData()
                    // is read, so at most one file is returned.
                    Uri[] results = null;

                    // Check if user selected something
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();

                        if (data != null && data.getData() != null) {
                            results = new Uri[]{data.getData()};
                        }
                    }

                    // Return selected file back to WebView
                    uploadCallback.onReceiveValue(results);
                    // Cleared so a later result cannot call an already answered callback.
                    uploadCallback = null;
                }
        );

        // Exit App
        TextView btnExitApp = findViewById(R.id.btnExitApp);
        btnExitApp.setOnClickListener(v -> {
            hideAccountMenu();
            showExitDialog();
        });

        // Progress Dialog for File Save
        downloadOverlay =
                getLayoutInflater()
                        .inflate(R.layout.dialog_download_progress, null);

        addContentView(
                downloadOverlay,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        );


        // Success Dialog for File Save
        successOverlay =
                getLayoutInflater()
                        .inflate(R.layout.dialog_download_success, null);

        addContentView(
                successOverlay,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        );

        // Hidden until a page asks to save a file.
        downloadOverlay.setVisibility(View.GONE);
        successOverlay.setVisibility(View.GONE);

        progressCircle =
                downloadOverlay.findViewById(R.id.progressCircle);

        txtProgress =
                downloadOverlay.findViewById(R.id.txtProgress);

        txtSavedPath =
                successOverlay.findViewById(R.id.txtSavedPath);

        btnOpenPdf =
                successOverlay.findViewById(R.id.btnOpenPdf);

        // Registered enabled, so this callback always takes the back key.
        handleBackPress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause(); // pauses JS timers, videos
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {

        // The blank page stops current content, then history and children are cleared. destroy
        // must come last, because the WebView cannot be used after it.
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Inject auth cookies for both hosts so WebView sends them on every request.
     */
    private void injectCookies(WebView view) {

        SharedPreferences prefs =
                getSharedPreferences("app_prefs", MODE_PRIVATE);

        String userId = prefs.getString("userId", "");
        String userName = prefs.getString("userName", "");
        String mobile = prefs.getString("mobile", "");
        String email = prefs.getString("email", "");
        String type = prefs.getString("type", "U");
        String platform = prefs.getString("platform", "Android");

        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies must be accepted, or the setCookie calls below have no effect on requests.
        cookieManager.setAcceptCookie(true);

        /* With www */

        cookieManager.setCookie(
                URL_HOME,
                "login_user=" + userName + "; path=/"
        );

        cookieManager.setCookie(
                URL_HOME,
                "user_id=" + userId + "; path=/"
        );

        cookieManager.setCookie(
                URL_HOME,
                "phone=" + mobile + "; path=/"
        );

        cookieManager.setCookie(
                URL_HOME,
                "email=" + email + "; path=/"
        );

        cookieManager.setCookie(
                URL_HOME,
                "type=" + type + "; path=/"
        );

        cookieManager.setCookie(
                URL_HOME,
                "platform=" + platform + "; path=/"
        );

        /* Without www */

        cookieManager.setCookie(
                "https://shop.example",
                "login_user=" + userName + "; path=/"
        );

        cookieManager.setCookie(
                "https://shop.example",
                "user_id=" + userId + "; path=/"
        );

        cookieManager.setCookie(
                "https://shop.example",
                "phone=" + mobile + "; path=/"
        );

        cookieManager.setCookie(
                "https://shop.example",
                "email=" + email + "; path=/"
        );

        cookieManager.setCookie(
                "https://shop.example",
                "type=" + type + "; path=/"
        );

        cookieManager.setCookie(
                "https://shop.example",
                "platform=" + platform + "; path=/"
        );

        // Writes the cookie store to disk so the values persist if the process ends.
        cookieManager.flush();
    }

    /**
     * The loader is shown first. If the device is offline, the loader is hidden again at once and
     * the no-internet panel takes its place. Otherwise both panels are cleared before loading.
     */
    private void loadPage(String url) {

        pageOverlay.setVisibility(View.VISIBLE);
        pageOverlay.animate().alpha(1f).setDuration(500);

        pageLoader.setVisibility(View.VISIBLE);
        pageLoader.animate().alpha(1f).setDuration(500);

        if (!NetworkUtil.isConnected(this)) {

            pageOverlay.setVisibility(View.GONE);
            pageLoader.setVisibility(View.GONE);

            showNoInternet();
            return;
        }

        hideNoInternet();
        hideError();
        webView.loadUrl(url);
        // Tints the item for the requested URL, not for any URL the server redirects to.
        highlightMenu(url);
    }

    /**
     * Backs the no-internet retry button; it reloads the start URL from the launching intent.
     */
    private void checkAndLoad() {
        if (!NetworkUtil.isConnected(this)) {
            showNoInternet();
            return;
        }
        hideNoInternet();
        hideError();
        String url = getIntent().getStringExtra("startUrl");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    private void showNoInternet() {
        webView.setVisibility(View.GONE);
        noInternetContainer.setVisibility(View.VISIBLE);
    }

    private void hideNoInternet() {
        noInternetContainer.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * If the WebView has no URL yet, for example when nothing has loaded, it falls back to the
     * start URL. If both are empty, nothing is loaded.
     */
    private void reloadPage() {
        if (!NetworkUtil.isConnected(this)) {
            showNoInternet();
            return;
        }
        hideNoInternet();
        hideError();
        String currentUrl = webView.getUrl();
        if (currentUrl == null || currentUrl.isEmpty()) {
            String startUrl = getIntent().getStringExtra("startUrl");
            if (startUrl != null && !startUrl.isEmpty()) {
                webView.loadUrl(startUrl);
            }
            return;
        }
        webView.reload();
    }

    /**
     * Hides both the WebView and the no-internet panel, so the error panel stays the only visible
     * content until a loader calls hideError.
     */
    private void showError(String title, String message) {
        webView.setVisibility(View.GONE);
        noInternetContainer.setVisibility(View.GONE);

        tvErrorTitle.setText(title);
        tvErrorMessage.setText(message);

        errorContainer.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorContainer.setVisibility(View.GONE);
    }

    /**
     * The backdrop fades in over 150 ms while the sheet plays the slide-up animation.
     */
    private void showAccountMenu() {
        overlay.setVisibility(View.VISIBLE);
        overlay.animate().alpha(1f).setDuration(150);
        accountSheet.setVisibility(View.VISIBLE);
        Animation up = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
        accountSheet.startAnimation(up);
    }

    /**
     * The sheet is set GONE only after a 180 ms delay, so the slide-down animation stays visible.
     * The no-argument Handler posts to the main thread's looper, because this runs from click
     * handlers.
     */
    private void hideAccountMenu() {
        overlay.animate().alpha(0f).setDuration(150)
                .withEndAction(() -> overlay.setVisibility(View.GONE));
        Animation down = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
        accountSheet.startAnimation(down);
        new Handler().postDelayed(() -> accountSheet.setVisibility(View.GONE), 180);
    }

    /**
     * Matching is exact, so a URL with a trailing slash or a query string leaves every item grey.
     * The four constants differ, so at most one item is tinted.
     */
    private void highlightMenu(String url) {
        resetMenuColors();
        if (url.equals(URL_HOME)) tintActive(R.id.navHome);
        if (url.equals(URL_CATEGORIES)) tintActive(R.id.navCategories);
        if (url.equals(URL_CART)) tintActive(R.id.navCart);
        if (url.equals(URL_ACCOUNT)) tintActive(R.id.navAccount);
    }

    private void resetMenuColors() {
        setMenuColor(R.id.navHome, "#999999");
        setMenuColor(R.id.navCategories, "#999999");
        setMenuColor(R.id.navCart, "#999999");
        setMenuColor(R.id.navAccount, "#999999");
    }

    /**
     * Each nav layout must hold an ImageView at child 0 and a TextView at child 1, or the casts
     * throw; parseColor throws on a malformed color string.
     */
    private void setMenuColor(int id, String color) {
        LinearLayout layout = findViewById(id);
        ImageView icon = (ImageView) layout.getChildAt(0);
        TextView text = (TextView) layout.getChildAt(1);

        icon.setColorFilter(Color.parseColor(color));
        text.setTextColor(Color.parseColor(color));
    }

    private void tintActive(int id) {
        // Reuses setMenuColor with the app's primary green color resource, read as text.
        setMenuColor(id, getString(R.color.green_primary));
    }

    private void handleBackPress() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first walks the WebView's history, and offers to exit only at its first
                // page.
                if (webView.canGoBack()) webView.goBack();
                else showExitDialog();
            }
        });
    }

    /**
     * The logout page is loaded first, and preferences and cookies are cleared 300 ms later, so
     * that request starts while the session cookies still exist.
     */
    private void logoutUser() {
        // load logout backend URL to trigger server session clear
        webView.loadUrl(URL_HOME + "/logout_andro.php");
        // small delay to let server process
        new Handler().postDelayed(() -> {
            // clear saved preferences
            getSharedPreferences("app_prefs", MODE_PRIVATE).edit().clear().apply();
            // clear cookies
            CookieManager cm = CookieManager.getInstance();
            // Passing null means no completion callback is wanted; flush then persists the emptied
            // store.
            cm.removeAllCookies(null);
            cm.flush();
            // navigate to login activity
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK drops this activity and everything under it, so back cannot
            // return here after logout.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }, 300);
    }

    // Progressor Dialog for File download
    private void saveBase64File(String base64, String fileName, String mimeType) {

        // The caller is the JavaScript bridge thread, so the overlay is reset and shown on the UI
        // thread.
        runOnUiThread(() -> {

            progressCircle.setProgress(0);
            txtProgress.setText("Saving...");

            downloadOverlay.setVisibility(View.VISIBLE);
        });

        // Decoding and writing run on a worker thread so large files do not block the UI.
        new Thread(() -> {

            try {

                // Expects bare base64. A "data:...;base64," prefix contains characters the decoder
                // rejects, so it throws IllegalArgumentException, which the outer catch reports.
                byte[] decoded =
                        Base64.decode(base64, Base64.DEFAULT);

                File downloadsDir =
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS
                        );

                // A failure here shows up as an exception from the FileOutputStream below.
                if (!downloadsDir.exists()) {
                    downloadsDir.mkdirs();
                }

                // Keep only the last path segment so the file stays in Downloads
                File outFile =
                        new File(downloadsDir, new File(fileName).getName());

                // FileOutputStream truncates an existing file, so a file with the same name is
                // overwritten.
                try (FileOutputStream fos =
                        new FileOutputStream(outFile)) {

                    // Writes in 64 KiB chunks. The percentage uses a long multiply, because
                    // written * 100 as an int would overflow past about 21 MB. Example: 200000
                    // bytes goes out as 65536, 65536, 65536 and 3392 bytes, giving 32, 65, 98 and
                    // 100 percent. Empty data skips the loop entirely, so there is no division by
                    // zero, and an empty file is reported as saved.
                    int total = decoded.length;
                    int written = 0;
                    int chunkSize = 64 * 1024;

                    while (written < total) {

                        int nextChunk =
                                Math.min(chunkSize, total - written);

                        fos.write(decoded, written, nextChunk);

                        written += nextChunk;

                        int progress =
                                (int)((written * 100L) / total);

                        // progress is a fresh effectively-final local on each pass, so every
                        // posted update shows its own value.
                        runOnUiThread(() -> {

                            progressCircle.setProgress(progress);

                            txtProgress.setText(
                                    "Saving... " + progress + "%"
                            );
                        });

                        // Pauses 15 ms per chunk so the progress is visible; the 200000-byte
                        // example adds 60 ms. An interrupt lands in the outer catch.
                        Thread.sleep(15);
                    }

                    fos.flush();
                }

                // Posted after try-with-resources has closed the stream, so the file is complete
                // when success is shown.
                runOnUiThread(() -> {

                    downloadOverlay.setVisibility(View.GONE);

                    showSuccessDialog(outFile);
                });

            } catch (Exception e) {

                // Any failure hides the progress overlay and shows the exception's text.
                runOnUiThread(() -> {

                    downloadOverlay.setVisibility(View.GONE);

                    Toast.makeText(
                            this,
                            "Error: " + e,
                            Toast.LENGTH_LONG
                    ).show();
                });
            }

        }).start();
    }

    // Success Dialog for Save.
    private void showSuccessDialog(File filePath) {

        // Runs on the UI thread. The listeners are rebound on each call, so they always refer to
        // the latest saved file.
        txtSavedPath.setText(
                "Saved to:\n" + filePath.getAbsolutePath()
        );

        successOverlay.setVisibility(View.VISIBLE);

        ImageView btnClose = successOverlay.findViewById(R.id.btnCloseSuccess);

        btnClose.setOnClickListener(v -> {
            successOverlay.setVisibility(View.GONE);});

        ImageView successTick = successOverlay.findViewById(R.id.successTick);

        // The tick is reset to invisible and zero scale first, so the pop-in animation plays on
        // every save.
        successTick.setScaleX(0f);
        successTick.setScaleY(0f);
        successTick.setAlpha(0f);
        successTick.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(300).start();

        btnOpenPdf.setOnClickListener(v -> {
            openPdf(filePath);
        });
    }

    /**
     * The authority must match a FileProvider in the manifest whose paths cover Downloads. The
     * type is always application/pdf, whatever mime type the page sent. Any exception, including
     * from getUriForFile, ends in the same toast.
     */
    private void openPdf(File file) {
        try {
            Uri uri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".provider",
                    file
            );
            Intent intent =
                    new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            // setFlags replaces all flags with the read grant, so the chosen viewer can open the
            // content Uri. addFlags then adds NO_HISTORY, which keeps the viewer out of the back
            // stack.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(Intent.createChooser(intent, "Open PDF"));
        } catch (Exception e) {
            Toast.makeText(
                    this,
                    "No PDF viewer found. Install any PDF reader.",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * finishAffinity closes this activity and every activity beneath it in the same task.
     */
    private void showExitDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Exit App")
                .setMessage("Are you sure you want to exit?")
                .setPositiveButton("Yes", (dialog, which) -> finishAffinity())
                .setNegativeButton("No", null)
                .show();
    }
}
