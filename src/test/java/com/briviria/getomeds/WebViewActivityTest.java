/*
 * Drives WebViewActivity under Robolectric the way a user would: it starts the activity from the
 * Intent LoginActivity launches, then clicks its views, fires WebView client callbacks by hand and
 * feeds it activity results. Each test checks what the user would see through the activity's
 * fields and views, the URL the WebView last loaded and the Intent started next. It also checks
 * what landed in shared preferences, cookies, toasts or the download manager. The click, dialog
 * and file-saving helpers run the paused main looper afterwards, because the handlers they trigger
 * post work there, and asserting before idling would see stale state.
 */
package com.briviria.getomeds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Base URL the activity must open at launch; tab, profile and logout URLs are checked as paths
     * appended to it.
     */
    private static final String HOME = "https://www.shop.example";

    private WebViewActivity activity;
    private WebView webView;

    /**
     * Points the public external storage directory at Robolectric's external storage so the
     * Downloads folder used by the save-file tests exists. It then launches LoginActivity,
     * requires that it finished, and builds WebViewActivity from the Intent it started, so every
     * test begins from the real launch path.
     */
    @Before
    public void startFromLauncher() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        LoginActivity launcher = Robolectric.setupActivity(LoginActivity.class);
        assertTrue(launcher.isFinishing());
        activity = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    /**
     * Clicks the view with this id, then idles with zero delay so anything the click posted has
     * run before the caller asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    /**
     * Moves the paused main looper's clock forward by the given time and runs whatever falls due,
     * so tests can wait out delayed hiding without sleeping.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Returns the next started activity Intent, skipping the permission-request Intents the
     * activity fires, so callers get the chooser, login or viewer Intent they expect; null means
     * nothing else was started.
     */
    private Intent nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /**
     * Checks that the latest dialog has the expected title, then presses the given button and
     * idles so the button's handler runs.
     */
    private void answerDialog(String title, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(button).performClick();
        idle(0);
    }


    /**
     * Text color of a bottom-bar tab's label, read from the second child of the tab's
     * LinearLayout; tests expect the green primary color on the active tab and #999999 on the
     * rest.
     */
    private int labelColor(int tab) {
        return ((TextView) ((LinearLayout) activity.findViewById(tab)).getChildAt(1)).getCurrentTextColor();
    }

    /**
     * Opens the same "app_prefs" file AndroidBridge.saveUser writes to, so tests can see whether
     * the signed-in user was kept or cleared.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Right after launch the WebView must hold the home URL and refuse mixed content, and the
     * first started Intent must request read access to images, video and audio.
     */
    @Test
    public void launcherOpensHomePageAndAsksForMediaPermissions() {
        assertEquals(HOME, loaded());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // Read directly, not through nextStarted, which would skip this very Intent.
        Intent permissions = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(new String[]{android.Manifest.permission.READ_MEDIA_IMAGES,
                        android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_AUDIO},
                permissions.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
    }

    /**
     * Each tab loads its own path; after the cart tap only the cart label is green and the other
     * three are grey, so the tint follows the last tapped tab.
     */
    @Test
    public void bottomBarLoadsPagesAndTintsTheTappedTab() {
        click(R.id.navCategories);
        assertEquals(HOME + "/categories", loaded());
        click(R.id.navHome);
        assertEquals(HOME, loaded());
        click(R.id.navCart);
        assertEquals(HOME + "/user/cart", loaded());
        assertEquals(activity.getColor(R.color.green_primary), labelColor(R.id.navCart));
        for (int tab : new int[]{R.id.navHome, R.id.navCategories, R.id.navAccount}) {
            assertEquals(Color.parseColor("#999999"), labelColor(tab));
        }
    }

    /**
     * The account tab opens a sheet over an overlay instead of loading a page; tapping the overlay
     * hides both only after a delay, hence the 500 ms idle.
     */
    @Test
    public void accountSheetOpensClosesAndShowsAccountDetails() {
        click(R.id.navAccount);
        assertEquals(View.VISIBLE, activity.overlay.getVisibility());
        assertEquals(View.VISIBLE, activity.accountSheet.getVisibility());
        click(R.id.overlay);
        idle(500);
        assertEquals(View.GONE, activity.overlay.getVisibility());
        assertEquals(View.GONE, activity.accountSheet.getVisibility());

        // Reopens the sheet so Account details can be tapped; it must load the profile page and
        // mark the account tab active.
        click(R.id.navAccount);
        click(R.id.btnAccountDetails);
        assertEquals(HOME + "/user/profile", loaded());
        assertEquals(activity.getColor(R.color.green_primary), labelColor(R.id.navAccount));
    }

    /**
     * Seeds a signed-in user in prefs and cookies, then answers the logout dialog both ways:
     * cancel must leave the page, prefs and task alone, while confirm loads the logout page, then
     * empties prefs and cookies and restarts LoginActivity.
     */
    @Test
    public void logoutAsksThenClearsTheUserAndReturnsToLogin() {
        new AndroidBridge(activity).saveUser("7", "Ann", "555", "ann@mail.example", "U");
        CookieManager.getInstance().setCookie(HOME, "user_id=7");

        click(R.id.btnLogout);
        answerDialog("Logout", AlertDialog.BUTTON_NEGATIVE);
        idle(500);
        assertEquals(HOME, loaded());
        assertEquals("7", prefs().getString("userId", null));
        assertNull(nextStarted());

        click(R.id.btnLogout);
        answerDialog("Logout", AlertDialog.BUTTON_POSITIVE);
        assertEquals(HOME + "/logout_andro.php", loaded());
        // Clearing and the login restart are checked only after 300 ms of looper time.
        idle(300);
        assertTrue(prefs().getAll().isEmpty());
        assertNull(CookieManager.getInstance().getCookie(HOME));
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Both flags must be set, so login starts a new task with nothing of the old one beneath
        // it; other flags are allowed, hence the mask.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, login.getFlags() & flags);
        assertTrue(activity.isFinishing());
    }

    /**
     * Cancelling the exit dialog keeps the activity alive; Back with WebView history goes back a
     * page instead of asking, and the next Back, with no history left, asks Exit App and finishes
     * on confirm.
     */
    @Test
    public void exitAppAndBackAskBeforeEndingTheTask() {
        click(R.id.btnExitApp);
        answerDialog("Exit App", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        // Two history entries make canGoBack true for exactly one Back press.
        shadowOf(webView).pushEntryToHistory(HOME);
        shadowOf(webView).pushEntryToHistory(HOME + "/categories");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        activity.getOnBackPressedDispatcher().onBackPressed();
        answerDialog("Exit App", AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /**
     * Losing the network after a page loaded: a tab tap must show the no-internet screen without
     * loading, and Retry must do nothing while offline. Once the network is restored, Retry hides
     * the screen and loads the start URL, the home page, not the tab that was tapped.
     */
    @Test
    public void offlineTabShowsNoInternetAndRetryLoadsTheStartUrlOnceOnline() {
        click(R.id.navCategories);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connected network can be restored later; NetworkUtil reads the null set
        // below as offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(R.id.navCart);
        assertEquals(View.VISIBLE, activity.noInternetContainer.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(HOME + "/categories", loaded());

        click(R.id.btnRetry);
        assertEquals(View.VISIBLE, activity.noInternetContainer.getVisibility());
        assertEquals(HOME + "/categories", loaded());

        shadowOf(cm).setActiveNetworkInfo(network);
        click(R.id.btnRetry);
        assertEquals(View.GONE, activity.noInternetContainer.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(HOME, loaded());
    }

    /**
     * Minimal request whose only answer that matters is whether it is for the main frame, since
     * errors are expected to count only for main-frame loads.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(HOME); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * The error screen replaces the WebView, so both visibilities are checked along with the title
     * and message.
     */
    private void assertError(String title, String message) {
        assertEquals(View.VISIBLE, activity.errorContainer.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(title, activity.tvErrorTitle.getText().toString());
        assertEquals(message, activity.tvErrorMessage.getText().toString());
    }

    /**
     * Sub-resource network and HTTP errors must leave the error screen hidden; a main-frame
     * network error shows its description as the message.
     */
    @Test
    public void loadErrorsShowTheErrorPageAndRetryReloads() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        client.onReceivedError(webView, request(false), error);
        client.onReceivedHttpError(webView, request(false), new WebResourceResponse("image/png", null, 404, "x", null, null));
        assertEquals(View.GONE, activity.errorContainer.getVisibility());
        client.onReceivedError(webView, request(true), error);
        assertError("Page Load Failed", "net::ERR_NAME_NOT_RESOLVED");

        // HTTP codes map to three texts: 404 is Page Not Found, 500, 502, 503 and 504 are Server
        // Error, and 403 gets Error 403 with a generic message. Each code arrives while the screen
        // is already showing, so the texts must be replaced every time.
        for (int code : new int[]{404, 500, 502, 503, 504, 403}) {
            client.onReceivedHttpError(webView, request(true), new WebResourceResponse("text/html", "utf-8", code, "x", null, null));
            if (code == 404) assertError("Page Not Found", "The page you are looking for does not exist.");
            else if (code == 403) assertError("Error 403", "Something went wrong.");
            else assertError("Server Error", "Cannot reach the server right now.");
        }

        // Retry hides the error screen, shows the WebView again and reloads exactly once.
        click(R.id.btnErrorRetry);
        assertEquals(View.GONE, activity.errorContainer.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    /**
     * The loader and its overlay appear when a page starts. After it finishes, the activity asks
     * the page for its ready state through evaluateJavascript; answering with the JSON-quoted
     * string complete must hide both within a second.
     */
    @Test
    public void pageLoaderShowsOnStartAndGoesWhenThePageIsComplete() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, HOME, null);
        assertEquals(View.VISIBLE, activity.pageOverlay.getVisibility());
        assertEquals(View.VISIBLE, activity.pageLoader.getVisibility());

        client.onPageFinished(webView, HOME);
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"complete\"");
        idle(1000);
        assertEquals(View.GONE, activity.pageOverlay.getVisibility());
        assertEquals(View.GONE, activity.pageLoader.getVisibility());
    }

    /**
     * Values handed to the page-facing AndroidBridge are written into cookies when a page
     * finishes, for both the www host and the bare domain, along with platform=Android; each
     * failure message carries the host and its cookie string.
     */
    @Test
    public void signedInUserReachesTheCookiesOfBothHosts() {
        ((AndroidBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge"))
                .saveUser("7", "Ann", "555", "ann@mail.example", "S");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HOME);
        for (String host : new String[]{HOME, "https://shop.example"}) {
            String cookies = CookieManager.getInstance().getCookie(host);
            for (String cookie : new String[]{"user_id=7", "login_user=Ann", "phone=555",
                    "email=ann@mail.example", "type=S", "platform=Android"}) {
                assertTrue(host + ": " + cookies, cookies.contains(cookie));
            }
        }
    }

    /**
     * Runs the file chooser twice with the same callback, each time expecting a chooser around a
     * GET_CONTENT Intent limited to images, PDF and plain text. An OK result must hand the picked
     * Uri to the page, and a cancel must still call back with null so the page's file input is not
     * left waiting.
     */
    @Test
    public void fileInputPicksAFileForThePage() {
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> received[0] = uris;
        Uri picked = Uri.parse("content://media/1");
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            // True tells the WebView the app owns the chooser and will answer the callback.
            assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
            Intent chooser = nextStarted();
            Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            assertArrayEquals(new String[]{"image/*", "application/pdf", "text/plain"},
                    pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
            shadowOf(activity).receiveResult(chooser, result, new Intent().setData(picked));
            idle(0);
            if (result == Activity.RESULT_OK) assertArrayEquals(new Uri[]{picked}, received[0]);
            else assertNull(received[0]);
        }
    }

    /**
     * An http(s) link is enqueued in DownloadManager once, with a toast naming the file and a
     * destination in the public Download folder. A null link and a non-http scheme each get their
     * own refusal toast. The data: and blob: links show no toast and enqueue nothing here, since
     * the count stays at one.
     */
    @Test
    public void downloadLinksAreEnqueuedIntoDownloadsOrRefused() {
        DownloadListener listener = shadowOf(webView).getDownloadListener();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        listener.onDownloadStart(HOME + "/files/bill.pdf", "UA", null, "application/pdf", 10);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("Downloading bill.pdf", ShadowToast.getTextOfLatestToast());
        Uri destination = shadowOf(shadowOf(manager).getRequest(0)).getDestination();
        assertTrue(destination.toString(), destination.getPath().endsWith("/Download/bill.pdf"));

        listener.onDownloadStart(null, "UA", null, "application/pdf", 10);
        assertEquals("Invalid download link", ShadowToast.getTextOfLatestToast());
        listener.onDownloadStart("ftp://shop.example/bill.pdf", "UA", null, "application/pdf", 10);
        assertEquals("Unsupported download request", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        listener.onDownloadStart("data:application/pdf;base64,AAAA", "UA", null, "application/pdf", 4);
        listener.onDownloadStart("blob:" + HOME + "/1", "UA", null, "application/pdf", 4);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    /**
     * Calls saveFile on the AndroidDownloader interface through reflection, as it comes back as a
     * plain Object. It then waits up to about four seconds of real time (200 rounds of 20 ms) for
     * the download overlay to hide, idling each round so posted results get applied, and finally
     * runs 500 ms of delayed UI work.
     */
    private void saveFile(String base64, String fileName) throws Exception {
        Object downloader = shadowOf(webView).getJavascriptInterface("AndroidDownloader");
        Method saveFile = downloader.getClass().getMethod("saveFile", String.class, String.class, String.class);
        // Lets the call through even when the interface class itself is not public.
        saveFile.setAccessible(true);
        saveFile.invoke(downloader, base64, fileName, "application/pdf");
        for (int i = 0; i < 200 && activity.downloadOverlay.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            idle(0);
        }
        idle(500);
    }

    /**
     * The name carries a parent-directory path, yet the file must land directly in Downloads under
     * its last segment, holding the decoded bytes, with a success overlay showing that path.
     */
    @Test
    public void savedFileLandsInDownloadsAndOpensThroughTheFileProvider() throws Exception {
        saveFile("JVBERi0xLjQ=", "../bills/bill.pdf");
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "bill.pdf");
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(saved.toPath())));
        assertEquals(View.VISIBLE, activity.successOverlay.getVisibility());
        assertEquals("Saved to:\n" + saved.getAbsolutePath(), activity.txtSavedPath.getText().toString());

        // Open PDF must start a chooser around a VIEW Intent with a content Uri from the app's
        // FileProvider authority and the PDF type.
        activity.btnOpenPdf.performClick();
        Intent view = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.briviria.getomeds.provider", view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());

        click(R.id.btnCloseSuccess);
        assertEquals(View.GONE, activity.successOverlay.getVisibility());

        // Invalid Base64 must end in an error toast with the download overlay hidden; if the
        // overlay stayed visible, saveFile's wait loop would run its full length.
        saveFile("@@not base64@@", "bad.pdf");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        assertEquals(View.GONE, activity.downloadOverlay.getVisibility());
    }
}
