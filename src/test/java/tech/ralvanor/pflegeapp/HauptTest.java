/*
 * Drives the activity Haupt through Robolectric and checks its behaviour only through what it
 * installs on its WebView: the WebViewClient for serving bundled files and routing links, the
 * WebChromeClient for camera requests, and the shadow's record of loads, JavaScript calls and
 * lifecycle calls. Each test begins from a freshly set-up activity built from the package's launch
 * intent. The helpers build fake requests and hand them to the installed clients directly, so no
 * page or network is ever involved.
 */
package tech.ralvanor.pflegeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

// Startet Haupt wie der Launcher und prueft jede Aufgabe der App ueber die Clients der WebView.
@RunWith(RobolectricTestRunner.class)
public class HauptTest {

    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    /**
     * Every test URL is built from this base, and it is also the address the activity is expected
     * to load first.
     */
    private static final String START = "https://pflegeapp.example/app/";

    private Intent launcher;
    /**
     * Kept so that the lifecycle test can pause, stop and destroy the same activity that setup
     * created.
     */
    private ActivityController<Haupt> steuerung;
    private Haupt haupt;
    private WebView web;
    /**
     * The shadow gives the tests the installed clients and the recorded loads, JavaScript
     * evaluations and lifecycle calls.
     */
    private ShadowWebView schatten;

    @Before
    public void starten() {
        launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("tech.ralvanor.pflegeapp");
        steuerung = Robolectric.buildActivity(Haupt.class, launcher).setup();
        haupt = steuerung.get();
        // Takes the first child of the content frame, so the WebView is expected to be set
        // directly as the activity's content.
        web = (WebView) ((ViewGroup) haupt.findViewById(android.R.id.content)).getChildAt(0);
        schatten = shadowOf(web);
    }

    @Test
    public void start() throws Exception {
        assertEquals(Haupt.class.getName(), launcher.getComponent().getClassName());
        assertTrue(haupt.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(0xFF1F6E8C, haupt.getWindow().getStatusBarColor());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
        WebSettings s = web.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertFalse(s.getMediaPlaybackRequiresUserGesture());
        assertTrue(s.getUserAgentString().endsWith(" PflegeApp-Android/1.9"));
        assertEquals(START, schatten.getLastLoadedUrl());
        WebResourceResponse antwort = laden("GET", START);
        assertEquals("text/html", antwort.getMimeType());
        assertEquals("UTF-8", antwort.getEncoding());
        // The relative path resolves against the working directory, so this comparison only works
        // when the tests run from the module folder.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/app/index.html")),
                antwort.getData().readAllBytes());
    }

    @Test
    public void appDateien() throws Exception {
        WebResourceResponse antwort = laden("GET", START + "index.html");
        assertEquals("text/html", antwort.getMimeType());
        assertTrue(antwort.getData().available() > 0);
    }

    @Test
    public void appDateienGehenSonstAnsNetz() {
        // Each of these is expected to return null, meaning the WebView goes to the network
        // itself: a path that climbs out of the app folder, a missing file, another host, plain
        // http and a non-GET method.
        assertNull(laden("GET", START + "../index.html"));
        assertNull(laden("GET", START + "fehlt.js"));
        assertNull(laden("GET", "https://anders.example/app/"));
        assertNull(laden("GET", "http://pflegeapp.example/app/"));
        assertNull(laden("POST", START));
    }

    @Test
    public void links() {
        // False means the WebView loads an in-app anchor itself, so no activity may be started.
        assertFalse(oeffnen(START + "#touren"));
        assertNull(shadowOf(haupt).getNextStartedActivity());
        assertTrue(oeffnen("tel:+4930123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(haupt).getNextStartedActivity().getAction());
        assertTrue(oeffnen("https://anders.example/"));
        Intent zeigen = shadowOf(haupt).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, zeigen.getAction());
        assertEquals("https://anders.example/", zeigen.getDataString());
    }

    @Test
    public void fremdeLinksBleibenDraussenAuchOhneApp() {
        // With activity checking on, Robolectric throws when no app can handle an intent, yet the
        // link is still expected to be consumed rather than loaded in the WebView.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(oeffnen("mailto:pflege@anders.example"));
    }

    @Test
    public void kamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Audio and video are requested with the camera permission already held, and only the
        // video resource is expected to be granted.
        Kamera k = fragen(START, PermissionRequest.RESOURCE_AUDIO_CAPTURE, VIDEO);
        assertArrayEquals(new String[]{VIDEO}, k.erlaubt);
    }

    @Test
    public void kameraWartetAufAndroid() {
        // Without the camera permission, Android is asked first and the page's request stays open
        // until the result arrives.
        Kamera k = fragen(START, VIDEO);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(haupt).getLastRequestedPermission().requestedPermissions);
        assertFalse(k.beantwortet());
        antworten(PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[]{VIDEO}, k.erlaubt);
    }

    @Test
    public void kameraAbgelehntOderOhneErgebnis() {
        for (int[] ergebnisse : new int[][]{{PackageManager.PERMISSION_DENIED}, {}}) {
            // Setting up a new activity for each case means the second case never sees the request
            // left open by the first.
            starten();
            Kamera k = fragen(START, VIDEO);
            assertFalse(k.beantwortet());
            // An empty result array stands for a cancelled permission dialog and must be handled
            // as a refusal.
            antworten(ergebnisse);
            assertTrue(k.verweigert);
        }
    }

    @Test
    public void neuereKameraAnfrageWartetAufDenOffenenDialog() {
        // A second request while the Android dialog is open denies the first, and only the newer
        // one receives the later grant.
        Kamera a = fragen(START, VIDEO);
        Kamera b = fragen(START, VIDEO);
        assertTrue(a.verweigert);
        assertFalse(b.beantwortet());
        antworten(PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[]{VIDEO}, b.erlaubt);
    }

    @Test
    public void kameraNurFuerVideoDerEigenenSeite() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Even with the camera allowed, an audio-only request, a missing origin and a foreign
        // origin are each denied.
        assertTrue(fragen(START, PermissionRequest.RESOURCE_AUDIO_CAPTURE).verweigert);
        assertTrue(fragen(null, VIDEO).verweigert);
        assertTrue(fragen("https://anders.example/", VIDEO).verweigert);
    }

    @Test
    public void zurueck() {
        haupt.onBackPressed();
        assertTrue(schatten.getLastEvaluatedJavascript().contains(".sucher [data-ende]"));
        // evaluateJavascript hands over its result JSON-encoded, so the quotes are part of the
        // value; "ja" keeps the activity open and "nein" ends it.
        schatten.getLastEvaluatedJavascriptCallback().onReceiveValue("\"ja\"");
        assertFalse(haupt.isFinishing());
        schatten.getLastEvaluatedJavascriptCallback().onReceiveValue("\"nein\"");
        assertTrue(haupt.isFinishing());
    }

    @Test
    public void zurueckOhneAntwortEndet() {
        haupt.onBackPressed();
        // A null result, which occurs when the script produces no value, must still finish the
        // activity.
        schatten.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertTrue(haupt.isFinishing());
    }

    @Test
    public void pauseUndWeiter() {
        // After setup the WebView has been resumed but not paused, so the later pause can only
        // come from the forwarded lifecycle call.
        assertTrue(schatten.wasOnResumeCalled());
        assertFalse(schatten.wasOnPauseCalled());
        steuerung.pause();
        assertTrue(schatten.wasOnPauseCalled());
        steuerung.stop().destroy();
        assertTrue(schatten.wasDestroyCalled());
    }

    /**
     * Returns the client's interception result; null means no bundled file was served.
     */
    private WebResourceResponse laden(String methode, String url) {
        return schatten.getWebViewClient().shouldInterceptRequest(web, anfrage(methode, url));
    }

    private boolean oeffnen(String url) {
        return schatten.getWebViewClient().shouldOverrideUrlLoading(web, anfrage("GET", url));
    }

    /**
     * A null origin is passed through unparsed so that a request without an origin can be tested.
     */
    private Kamera fragen(String herkunft, String... quellen) {
        Kamera k = new Kamera(herkunft == null ? null : Uri.parse(herkunft), quellen);
        schatten.getWebChromeClient().onPermissionRequest(k);
        return k;
    }

    private void antworten(int... ergebnisse) {
        // Sends code 7 with only the camera permission, so the tests rely on this matching the
        // request code the activity used.
        haupt.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA}, ergebnisse);
    }

    /**
     * Every fake request is a non-redirect main-frame request with no gesture and no headers, so
     * only method and URL vary between tests.
     */
    private static WebResourceRequest anfrage(String methode, String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return methode; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    // Eine Kamera-Anfrage der Seite, wie die WebView sie uebergibt; merkt sich die Antwort.
    private static class Kamera extends PermissionRequest {
        private final Uri herkunft;
        private final String[] quellen;
        /**
         * Stays null until grant is called, which lets beantwortet tell an open request from a
         * granted one.
         */
        String[] erlaubt;
        boolean verweigert;

        Kamera(Uri herkunft, String[] quellen) {
            this.herkunft = herkunft;
            this.quellen = quellen;
        }

        /**
         * True once either grant or deny has been called, which the tests use to prove that a
         * request is still waiting.
         */
        boolean beantwortet() { return erlaubt != null || verweigert; }

        @Override public Uri getOrigin() { return herkunft; }
        @Override public String[] getResources() { return quellen; }
        @Override public void grant(String[] r) { erlaubt = r; }
        @Override public void deny() { verweigert = true; }
    }
}
