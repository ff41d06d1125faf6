/*
 * Runs a bundled web app in one full-screen WebView. Requests for the app's own host under /app/
 * are answered from assets by ausDerApp. Navigation to any other address goes through extern,
 * which hands it to the system. A camera request from the page passes through kameraAnfrage and
 * may wait in wartendeKamera until onRequestPermissionsResult settles it. The back key first asks
 * the page to handle it and closes the activity only when the page reports that it did nothing.
 */
package tech.ralvanor.pflegeapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

// Huelle um die Pflege-App: eine WebView auf /app/, deren Dateien aus assets/app/ kommen, dazu die
// Kamera-Erlaubnis fuer die eigene Seite, externe Links ueber das System und die Zurueck-Taste ueber die Seite.
public class Haupt extends Activity {

    private static final String HOST = "pflegeapp.example";
    private static final String START = "https://" + HOST + "/app/";
    /**
     * Request code that links requestPermissions in kameraAnfrage to the matching branch in
     * onRequestPermissionsResult; results with other codes are ignored.
     */
    private static final int KAMERA_ANFRAGE = 7;
    private static final String KAMERA = Manifest.permission.CAMERA;

    private WebView web;
    /**
     * Holds at most one page camera request while the Android dialog is open; it is cleared once
     * it is answered.
     */
    private PermissionRequest wartendeKamera;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle gespeichert) {
        super.onCreate(gespeichert);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Any failure here, including a missing method, is swallowed so that the bar colour can
        // never stop startup.
        try { getWindow().setStatusBarColor(0xFF1F6E8C); } catch (Throwable ignored) { }
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUserAgentString(s.getUserAgentString() + " PflegeApp-Android/1.9");
        // Lets the page start media playback without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest anfrage) { kameraAnfrage(anfrage); }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest anfrage) {
                return extern(anfrage.getUrl());
            }
            // App-Dateien direkt aus assets/app/ ausliefern
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest anfrage) {
                return ausDerApp(anfrage);
            }
        });
        setContentView(web);
        // The path of START is "/app/", so ausDerApp turns this first load into
        // assets/app/index.html.
        web.loadUrl(START);
    }

    // GET auf https://HOST/app/... wird aus assets/app/ beantwortet, alles andere geht ans Netz
    private WebResourceResponse ausDerApp(WebResourceRequest anfrage) {
        try {
            Uri url = anfrage.getUrl();
            // Requests that are not GET, not https or for another host return null, so the WebView
            // fetches them from the network as usual.
            if (url != null && "GET".equalsIgnoreCase(anfrage.getMethod()) && "https".equals(url.getScheme())
                    && HOST.equals(url.getHost())) {
                String pfad = url.getPath();
                // A path containing ".." is refused, so no request can leave assets/app/. For
                // example, "/app/css/a.css" becomes "css/a.css" after substring(5) and opens
                // "app/css/a.css".
                if (pfad != null && pfad.startsWith("/app/") && !pfad.contains("..")) {
                    String datei = pfad.substring(5);
                    if (datei.length() == 0) datei = "index.html";
                    // A missing asset throws; the catch below then returns null, and the request
                    // goes to the network.
                    InputStream din = getAssets().open("app/" + datei);
                    // Only text types get a UTF-8 charset; images and unknown files get null.
                    return new WebResourceResponse(mimeTyp(datei), textDatei(datei) ? "UTF-8" : null, din);
                }
            }
        } catch (Exception ignored) { }
        return null;
    }

    private static boolean textDatei(String datei) {
        return datei.endsWith(".html") || datei.endsWith(".js") || datei.endsWith(".css") || datei.endsWith(".webmanifest");
    }

    /**
     * Matching is by file ending and is case-sensitive, so "a.HTML" falls through to
     * application/octet-stream.
     */
    private static String mimeTyp(String datei) {
        if (datei.endsWith(".html")) return "text/html";
        if (datei.endsWith(".js")) return "application/javascript";
        if (datei.endsWith(".css")) return "text/css";
        if (datei.endsWith(".png")) return "image/png";
        if (datei.endsWith(".svg")) return "image/svg+xml";
        if (datei.endsWith(".webmanifest")) return "application/manifest+json";
        return "application/octet-stream";
    }

    // eigene Seiten bleiben in der WebView, alles andere (tel: waehlen, sonst anzeigen) geht ans System
    private boolean extern(Uri uri) {
        if (uri == null) return false;
        String schema = uri.getScheme();
        // Returning false keeps the page in the WebView; plain http to the same host still goes to
        // the system because the scheme must be https.
        if ("https".equals(schema) && HOST.equals(uri.getHost())) return false;
        try {
            String aktion = "tel".equals(schema) ? Intent.ACTION_DIAL : Intent.ACTION_VIEW;
            startActivity(new Intent(aktion, uri));
        } catch (Exception ignored) { }
        // True is returned even if no app accepted the intent, so a foreign URL is never loaded
        // inside the WebView.
        return true;
    }

    // Kamera nur fuer die eigene Seite; fehlt die Android-Erlaubnis, wird sie erst erfragt
    private void kameraAnfrage(PermissionRequest anfrage) {
        String[] quellen = anfrage.getResources();
        boolean video = false;
        if (quellen != null) {
            for (String quelle : quellen) {
                // Only video capture is ever granted; a request for audio and video gets the video
                // part only.
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(quelle)) video = true;
            }
        }
        Uri herkunft = anfrage.getOrigin();
        if (video && herkunft != null && HOST.equals(herkunft.getHost())) {
            if (checkSelfPermission(KAMERA) == PackageManager.PERMISSION_GRANTED) {
                anfrage.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                return;
            }
            // An older waiting request is denied before it is replaced, so that none is left
            // unanswered; the newer one then waits for the dialog that is already open, as
            // Android takes only one permission request at a time.
            PermissionRequest alt = wartendeKamera;
            if (alt != null) alt.deny();
            wartendeKamera = anfrage;
            if (alt == null) requestPermissions(new String[]{KAMERA}, KAMERA_ANFRAGE);
            return;
        }
        // Reached for requests without video, without an origin or from another host.
        anfrage.deny();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] rechte, int[] ergebnisse) {
        if (code == KAMERA_ANFRAGE) {
            PermissionRequest anfrage = wartendeKamera;
            if (anfrage != null) {
                wartendeKamera = null;
                // An empty result array, as from an interrupted dialog, counts as a refusal.
                if (ergebnisse != null && ergebnisse.length > 0 && ergebnisse[0] == PackageManager.PERMISSION_GRANTED) {
                    anfrage.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    return;
                }
                anfrage.deny();
            }
        }
    }

    // Zurueck schliesst zuerst den Sucher, dann geht es in der Kopfzeile zurueck, dann zu den Touren; erst danach endet die App
    @Override
    public void onBackPressed() {
        web.evaluateJavascript("(function(){var s=document.querySelector('.sucher [data-ende]');if(s){s.click();return 'ja';}var b=document.querySelector('header [data-aktion=zurueck]');if(b){b.click();return 'ja';}var t=document.querySelector('nav.leiste [data-ziel=touren]');if(t&&!t.classList.contains('aktiv')){t.click();return 'ja';}return 'nein';})()",
                new ValueCallback<String>() {
                    @Override public void onReceiveValue(String wert) {
                        // The result arrives JSON-encoded ("\"ja\""), so contains is used rather
                        // than equals. Any other value, including null, ends the activity.
                        if (wert != null && wert.contains("ja")) return;
                        finish();
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the activity lifecycle so that the WebView pauses and resumes along with it.
        if (web != null) web.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    @Override
    protected void onDestroy() {
        // Destroys the WebView with the activity, so that neither its renderer nor this activity is kept.
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
