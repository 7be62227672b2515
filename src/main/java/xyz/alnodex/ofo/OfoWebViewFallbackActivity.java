/*
 * Hosts the site in the Android Browser Helper fallback WebView and adds native services that the
 * page reaches through a JSON message bridge. onCreate finds the WebView, tags its user agent, and
 * installs the bridge, a chrome client for microphone and file-picker requests, a navigation
 * client and a download listener. Each page request carries an id and an action, and every reply
 * echoes that id. Actions that need the user, such as permission prompts or the create-document
 * picker, park their reply object and callback in fields until onRequestPermissionsResult or
 * onActivityResult resumes them. Saving a file runs in order: saveFileStart opens a document,
 * saveFileChunk writes into the shared stream, and saveFileEnd or saveFileAbort closes it.
 */
package xyz.alnodex.ofo;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.androidbrowserhelper.trusted.WebViewFallbackActivity;

import java.io.OutputStream;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfoWebViewFallbackActivity extends WebViewFallbackActivity {
    private static final String ORIGIN = "https://www.app.example";
    /**
     * Upper bound on the request's value string in characters. It applies to every action except
     * saveFileChunk and is checked before any action runs.
     */
    private static final int MAX_VALUE_LENGTH = 20 * 1000;
    /**
     * Chunks carry Base64 text, so 400,000 characters decode to at most 300,000 bytes per
     * saveFileChunk message.
     */
    private static final int MAX_FILE_CHUNK_LENGTH = 400 * 1000;
    /**
     * These request codes are matched in onRequestPermissionsResult and onActivityResult. Any code
     * not handled there falls through to super.
     */
    private static final int REQUEST_RECORD_AUDIO = 731;
    private static final int REQUEST_FILE_CHOOSER = 732;
    private static final int REQUEST_CREATE_DOCUMENT = 733;
    private static final int REQUEST_POST_NOTIFICATIONS = 734;

    /**
     * Holds the one WebView audio request that is waiting on the runtime RECORD_AUDIO prompt. A
     * newer request denies and replaces it.
     */
    private PermissionRequest pendingPermission;
    /**
     * Set only after the picker activity has started. Every path hands it a value or null before
     * clearing it.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * The onlineEnable reply and its callback, held while the POST_NOTIFICATIONS prompt is on
     * screen.
     */
    private JSONObject pendingJson;
    private JavaScriptReplyProxy pendingCallback;
    /**
     * The document being written by saveFileChunk. It is set only after the create-document result
     * opens a stream, and closeSaveStream clears it.
     */
    private OutputStream savedOutput;
    private Uri savedUri;
    /**
     * The saveFileStart reply, held while the system create-document picker is open. A non-null
     * savedCallback also makes a second saveFileStart answer false.
     */
    private JSONObject savedJson;
    private JavaScriptReplyProxy savedCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remote inspection of WebView contents is turned on only for debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The WebView is found by walking the view tree from the content root, so super.onCreate
        // must run first.
        WebView webView = findWebView(findViewById(android.R.id.content));
        if (webView == null) {
            throw new IllegalStateException("Android Browser Helper did not create its fallback WebView.");
        }
        EdgeToEdgeHelper.applyEdgeToEdge(this);
        WebSettings settings = webView.getSettings();
        // Appends a token to the default user agent so the server can recognise requests from this
        // wrapper.
        settings.setUserAgentString(settings.getUserAgentString() + " OFOAndroid/1.0.19");
        installNativeBridge(webView);
        configureWebChrome(webView);
        webView.setWebViewClient(new OfoWebViewClient());
        // Every download goes through handleApkDownload. Anything that is not an APK under the
        // site's downloads path is dropped without notice.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                handleApkDownload(Uri.parse(url)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The biometric gate is checked again each time the activity returns to the foreground.
        BiometricSessionGate.requireUnlock(this);
    }

    @Override
    protected void onPause() {
        BiometricSessionGate.recordUnlockTime();
        // flush writes in-memory cookies to storage, so the web session survives if the process is
        // killed while paused.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Settles every outstanding callback: the audio request is denied, the chooser gets null,
        // pending onlineEnable replies are dropped unanswered, and a half-written document is
        // deleted.
        if (pendingPermission != null) {
            pendingPermission.deny();
            pendingPermission = null;
        }
        if (fileChooserCallback != null) {
            fileChooserCallback.onReceiveValue(null);
            fileChooserCallback = null;
        }
        pendingJson = null;
        pendingCallback = null;
        closeSaveStream(true);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The notification prompt result is not inspected. The onlineEnable reply continues
        // whether the permission was granted or denied.
        if (requestCode == REQUEST_POST_NOTIFICATIONS) {
            JSONObject json = pendingJson;
            JavaScriptReplyProxy callback = pendingCallback;
            pendingJson = null;
            pendingCallback = null;
            if (json != null && callback != null) {
                replyAfterOnlineEnable(json, callback);
            }
            return;
        }
        // Audio results with no request waiting are ignored, for example after
        // onPermissionRequestCanceled cleared the field.
        if (requestCode != REQUEST_RECORD_AUDIO || pendingPermission == null) return;

        PermissionRequest request = pendingPermission;
        pendingPermission = null;
        // An empty grantResults array, which an interrupted prompt produces, is treated as a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        } else {
            request.deny();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseResult turns a cancel or missing data into null, which tells the WebView no file
        // was chosen.
        if (requestCode == REQUEST_FILE_CHOOSER) {
            ValueCallback<Uri[]> callback = fileChooserCallback;
            fileChooserCallback = null;
            if (callback != null) {
                callback.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            }
            return;
        }
        if (requestCode == REQUEST_CREATE_DOCUMENT) {
            handleCreateDocumentResult(resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void configureWebChrome(WebView webView) {
        // Lets page media play without a user tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Uri origin = request.getOrigin();
                boolean recordAudioRequested = false;
                // Only audio capture is ever granted. If video was requested alongside audio, only
                // the audio resource is granted.
                for (String resource : request.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                        recordAudioRequested = true;
                    }
                }
                // Only the app's own HTTPS origin may use the microphone.
                if (origin == null
                        || !"https".equalsIgnoreCase(origin.getScheme())
                        || !"www.app.example".equalsIgnoreCase(origin.getHost())
                        || (origin.getPort() != -1 && origin.getPort() != 443)
                        || !recordAudioRequested) {
                    request.deny();
                    return;
                }
                // If the OS permission is already held, the request is granted at once without a
                // prompt.
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    return;
                }
                // Only one request can wait for the prompt, so an older one is denied instead of
                // being left hanging.
                if (pendingPermission != null) pendingPermission.deny();
                pendingPermission = request;
                requestPermissions(
                        new String[] {Manifest.permission.RECORD_AUDIO},
                        REQUEST_RECORD_AUDIO);
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                if (pendingPermission == request) pendingPermission = null;
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // A chooser that is still open receives null, so it finishes before the new one
                // takes its place.
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                }
                fileChooserCallback = null;

                // The check uses the WebView's top-level URL, not the frame that asked. Only
                // scheme and host are compared, and the port is not checked.
                String currentUrl = webView.getUrl();
                Uri currentUri = currentUrl == null ? null : Uri.parse(currentUrl);
                if (currentUri == null
                        || !"https".equalsIgnoreCase(currentUri.getScheme())
                        || !"www.app.example".equalsIgnoreCase(currentUri.getHost())) {
                    // Returning true with a null value cancels the chooser instead of letting the
                    // WebView handle it itself.
                    filePathCallback.onReceiveValue(null);
                    return true;
                }

                // The page's accepted types are ignored, and any openable document may be picked.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*");
                if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                try {
                    startActivityForResult(intent, REQUEST_FILE_CHOOSER);
                } catch (ActivityNotFoundException error) {
                    filePathCallback.onReceiveValue(null);
                    return true;
                }
                // The callback is stored only after the launch succeeds, so that onActivityResult
                // can answer it.
                fileChooserCallback = filePathCallback;
                return true;
            }
        });
    }

    // Handles the page's OFOApp.postMessage requests and answers each by its id.
    private void installNativeBridge(WebView webView) {
        // Without WEB_MESSAGE_LISTENER no bridge object is injected. The script in onPageFinished
        // then returns early because window.OFOApp is undefined.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;

        WebViewCompat.addWebMessageListener(webView, "OFOApp",
                Collections.singleton(ORIGIN), (view, message, sourceOrigin, isMainFrame, reply) -> {
                    // Messages from subframes get no reply at all, so the page's promise rejects
                    // on its 120-second timeout.
                    if (!isMainFrame) return;
                    // The id is copied first so error replies still carry it. If id is missing or
                    // not an integer, the reply holds only the error.
                    JSONObject json = new JSONObject();
                    String action = "";
                    try {
                        JSONObject request = new JSONObject(message.getData());
                        json.put("id", request.getInt("id"));
                        action = request.getString("action");
                        String value = request.optString("value", "");
                        // For example, a 25,000-character value is rejected for copy but accepted
                        // for saveFileChunk.
                        int maxLength = "saveFileChunk".equals(action)
                                ? MAX_FILE_CHUNK_LENGTH
                                : MAX_VALUE_LENGTH;
                        if (value.length() > maxLength) {
                            throw new IllegalArgumentException("Value too long");
                        }

                        ClipboardManager clipboard =
                                (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        if ("biometricStatus".equals(action)) {
                            json.put("value", BiometricSessionGate.getStatus(this));
                        } else if ("biometricRegistration".equals(action)) {
                            json.put("value", BiometricSessionGate.getDeviceKeyInfo(this));
                        } else if ("biometricEnable".equals(action)) {
                            // The reply is sent from the enable callback, so the return skips the
                            // shared reply below. Failures while filling the reply are swallowed
                            // so the message still goes out.
                            BiometricSessionGate.enableUnlock(this, value, (credential, error) -> {
                                try {
                                    if (error == null) json.put("value", credential);
                                    else json.put("error", error);
                                } catch (Exception ignored) {
                                }
                                reply.postMessage(json.toString());
                            });
                            return;
                        } else if ("biometricProof".equals(action)) {
                            json.put("value", BiometricSessionGate.buildSignedAssertion(this));
                        } else if ("biometricClear".equals(action)) {
                            BiometricSessionGate.clearSession(this);
                            json.put("value", true);
                        } else if ("copy".equals(action)) {
                            clipboard.setPrimaryClip(ClipData.newPlainText("OFO", value));
                            json.put("value", true);
                        } else if ("paste".equals(action)) {
                            ClipData clip = clipboard.getPrimaryClip();
                            // An empty clipboard, or one with no items, yields an empty string.
                            // coerceToText renders non-text items such as URIs as text.
                            CharSequence text = clip != null && clip.getItemCount() > 0
                                    ? clip.getItemAt(0).coerceToText(this)
                                    : "";
                            json.put("value", text.toString());
                        } else if ("share".equals(action)) {
                            Intent share = new Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, value)
                                    .putExtra(Intent.EXTRA_TITLE, "OFO");
                            startActivity(Intent.createChooser(share, "OFO"));
                            json.put("value", true);
                        } else if ("onlineStatus".equals(action)) {
                            json.put("value", OnlineService.buildStatus(this));
                        } else if ("onlineEnable".equals(action)) {
                            // enableOnline sends its own reply, possibly after a permission prompt
                            // and a delay.
                            enableOnline(json, value, reply);
                            return;
                        } else if ("onlineDisable".equals(action)) {
                            OnlineService.disableService(this);
                            json.put("value", OnlineService.buildStatus(this));
                        } else if ("onlineTest".equals(action)) {
                            // testShown reports whether the test call was shown, merged into the
                            // current status object.
                            boolean shown = OnlineService.sendTestCall(this);
                            JSONObject status = OnlineService.buildStatus(this);
                            status.put("testShown", shown);
                            json.put("value", status);
                        } else if ("onlineBatterySettings".equals(action)) {
                            requestBatteryOptimizationExemption();
                            json.put("value", true);
                        } else if ("onlineNotificationSettings".equals(action)) {
                            openNotificationSettings();
                            json.put("value", true);
                        } else if ("saveFileStart".equals(action)) {
                            // startSaveFile replies later, once the create-document picker
                            // returns, or at once if a save is already waiting.
                            startSaveFile(json, value, reply);
                            return;
                        } else if ("saveFileChunk".equals(action)) {
                            OutputStream output = savedOutput;
                            // A chunk with no open stream fails. Chunks are appended in the order
                            // they arrive.
                            if (output == null) throw new IllegalStateException("No file is being saved");
                            // Malformed Base64 throws IllegalArgumentException, and the catch
                            // below then deletes the partial document.
                            output.write(Base64.decode(value, Base64.NO_WRAP));
                            json.put("value", true);
                        } else if ("saveFileEnd".equals(action)) {
                            // Keeps the written file. If the flush or close fails, closeSaveStream
                            // deletes the document instead.
                            closeSaveStream(false);
                            json.put("value", true);
                        } else if ("saveFileAbort".equals(action)) {
                            closeSaveStream(true);
                            json.put("value", true);
                        } else {
                            throw new IllegalArgumentException("Unknown action");
                        }
                    } catch (Exception ignored) {
                        // Every failure maps to one generic error text. For any saveFile* action,
                        // the open document is also closed and deleted.
                        if (action.startsWith("saveFile")) closeSaveStream(true);
                        try {
                            json.put("error", "OFO action could not complete");
                        } catch (Exception ignoredAgain) {
                        }
                    }
                    reply.postMessage(json.toString());
                });
    }

    private void enableOnline(JSONObject json, String token, JavaScriptReplyProxy callback)
            throws JSONException {
        // A token that does not match the pattern throws, and the bridge's catch turns it into an
        // error reply.
        if (!OnlineService.tokenPattern.matcher(token).matches()) {
            throw new IllegalArgumentException("Invalid token");
        }
        OnlineService.saveToken(this, token);
        // If an earlier onlineEnable is still waiting on the notification prompt, it is answered
        // now with the current status, so at most one stays pending.
        if (pendingCallback != null) {
            pendingJson.put("value", OnlineService.buildStatus(this));
            pendingCallback.postMessage(pendingJson.toString());
            pendingJson = null;
            pendingCallback = null;
        }
        // On Android 13 and later without notification permission, the reply waits for
        // onRequestPermissionsResult. Older versions continue immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            pendingJson = json;
            pendingCallback = callback;
            requestPermissions(
                    new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_POST_NOTIFICATIONS);
            return;
        }
        replyAfterOnlineEnable(json, callback);
    }

    private void replyAfterOnlineEnable(JSONObject json, JavaScriptReplyProxy callback) {
        try {
            // Launch failures are ignored, and the reply still reports whatever status results.
            OnlineService.launch(this);
        } catch (RuntimeException ignored) {
        }
        SharedPreferences preferences = getSharedPreferences("ofo_online", MODE_PRIVATE);
        // The battery prompt is shown at most once per app data, remembered by the battery_asked
        // flag, and only while optimization still applies.
        if (!OnlineService.isBatteryUnrestricted(this)
                && !preferences.getBoolean("battery_asked", false)) {
            preferences.edit().putBoolean("battery_asked", true).apply();
            requestBatteryOptimizationExemption();
        }
        // The reply is posted 900 ms later on the main looper, with the status read at that
        // moment. If building the status throws, an error is sent instead.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                json.put("value", OnlineService.buildStatus(this));
            } catch (Exception ignored) {
                try {
                    json.put("error", "OFO action could not complete");
                } catch (Exception ignoredAgain) {
                }
            }
            callback.postMessage(json.toString());
        }, 900);
    }

    private void requestBatteryOptimizationExemption() {
        try {
            // The per-app exemption dialog is tried first. If it can't start, the general
            // optimization list opens instead, and if neither starts, nothing happens.
            startActivity(new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (RuntimeException error) {
            try {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void openNotificationSettings() {
        Intent intent;
        // Android O and later open the app's notification page. Older versions open the app
        // details screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
        }
        try {
            startActivity(intent);
        } catch (RuntimeException ignored) {
        }
    }

    private void startSaveFile(JSONObject json, String value, JavaScriptReplyProxy callback)
            throws JSONException {
        // Any earlier stream is discarded and its document deleted before a new save begins.
        closeSaveStream(true);
        // While a picker is already open, the new request is answered false instead of replacing
        // the waiting callback.
        if (savedCallback != null) {
            json.put("value", false);
            callback.postMessage(json.toString());
            return;
        }
        // value must itself be JSON. Invalid JSON throws to the bridge's catch, which replies with
        // an error.
        JSONObject request = new JSONObject(value);
        // Path separators, reserved characters and control characters become underscores, so
        // "a/b:c.txt" becomes "a_b_c.txt". An empty result or one over 200 characters falls back
        // to the default name.
        String name = request.optString("name", "")
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")
                .trim();
        if (name.isEmpty() || name.length() > 200) name = "OFO-file";
        String mime = request.optString("type", "");
        // Only a bare type/subtype of letters, digits, '.', '+' and '-' is kept. "text/plain"
        // passes, while "text/plain; charset=utf-8" fails on the ';' and space and becomes
        // octet-stream.
        if (!mime.matches("[A-Za-z0-9][A-Za-z0-9.+-]*/[A-Za-z0-9][A-Za-z0-9.+-]*")) {
            mime = "application/octet-stream";
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime)
                .putExtra(Intent.EXTRA_TITLE, name);
        startActivityForResult(intent, REQUEST_CREATE_DOCUMENT);
        // Stored after the launch, so if startActivityForResult throws, the fields stay unset and
        // the caller's catch replies with an error.
        savedJson = json;
        savedCallback = callback;
    }

    private void handleCreateDocumentResult(int resultCode, Intent data) {
        JSONObject json = savedJson;
        JavaScriptReplyProxy callback = savedCallback;
        savedJson = null;
        savedCallback = null;
        // When no save is waiting, the result is dropped and nothing is sent.
        if (json == null || callback == null) return;
        try {
            // A cancel or missing data replies false. Otherwise the chosen document is opened for
            // writing in mode "w".
            Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
            if (uri == null) {
                json.put("value", false);
            } else {
                savedOutput = getContentResolver().openOutputStream(uri, "w");
                if (savedOutput == null) throw new IllegalStateException("Could not open the file");
                savedUri = uri;
                json.put("value", true);
            }
        } catch (Exception ignored) {
            // On failure, the save state is cleared and the reply carries the generic error.
            savedOutput = null;
            savedUri = null;
            try {
                json.put("error", "OFO action could not complete");
            } catch (Exception ignoredAgain) {
            }
        }
        callback.postMessage(json.toString());
    }

    // Closes the open save stream; a failed or aborted save deletes the partial document.
    private void closeSaveStream(boolean delete) {
        // The fields are cleared before closing, so a second call does nothing and a failed close
        // leaves no stale stream.
        OutputStream output = savedOutput;
        Uri uri = savedUri;
        savedOutput = null;
        savedUri = null;
        if (output != null) {
            try {
                // The stream is flushed only when the file is kept, since a file that will be
                // deleted needs no flush.
                if (!delete) output.flush();
                output.close();
            } catch (Exception ignored) {
                // A failed flush or close turns a keep into a delete, so a possibly truncated file
                // is not left behind.
                delete = true;
            }
        }
        if (delete && uri != null) {
            try {
                // Deletion errors are ignored, for example when the provider does not support
                // deleting.
                DocumentsContract.deleteDocument(getContentResolver(), uri);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Searches depth-first in child order and returns the first WebView found, or null if the tree
     * has none.
     */
    private WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            WebView webView = findWebView(group.getChildAt(i));
            if (webView != null) return webView;
        }
        return null;
    }

    /**
     * Both overloads defer to shouldOpenUrl. Returning true stops the WebView from loading the URL
     * itself.
     */
    private final class OfoWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOpenUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldOpenUrl(view, Uri.parse(url));
        }

        /**
         * The injected script keeps a per-page counter and a map of pending promises keyed by id.
         * It rejects any request left unanswered for 120 seconds.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // Only pages on the app's HTTPS host get the script. The __ofoPlatformActions flag
            // stops a second install within the same document.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || !"www.app.example".equalsIgnoreCase(uri.getHost())) {
                return;
            }
            // Routes the page's clipboard and share APIs through the native bridge.
            view.evaluateJavascript(
                    "(()=>{if(!window.OFOApp||window.__ofoPlatformActions)" +
                            "return;window.__ofoPlatformActions=true;let seq=0;" +
                            "const pending=new Map();OFOApp.onmessage=e=>{let r;try{r=JSON.parse(e.data)}" +
                            "catch{return}const p=pending.get(r.id);if(!p)return;pending.delete(r.id);" +
                            "clearTimeout(p.timer);r.error?p.reject(new Error(r.error)):p.resolve(r.value)};" +
                            "const request=(action,value='')=>new Promise((resolve,reject)=>{" +
                            "const id=++seq;const timer=setTimeout(()=>{pending.delete(id);" +
                            "reject(new Error('Native action timed out'))},120000);" +
                            "pending.set(id,{resolve,reject,timer});" +
                            "OFOApp.postMessage(JSON.stringify({id,action,value}))});" +
                            "window.OFOSession={request:(action,value='')=>request(action,value)};" +
                            "Object.defineProperty(navigator,'clipboard',{configurable:true,value:{" +
                            "writeText:text=>request('copy',String(text))," +
                            "readText:()=>request('paste')}});" +
                            "Object.defineProperty(navigator,'share',{configurable:true,value:data=>" +
                            "request('share',[data.text,data.url].filter(Boolean).join('\\n'))});})();",
                    null);
        }
    }

    private boolean shouldOpenUrl(WebView view, Uri uri) {
        String scheme = uri.getScheme();
        // A URL without a scheme returns false, so the WebView loads it normally.
        if (scheme == null) return false;
        if ("intent".equalsIgnoreCase(scheme)) return handleIntentUrl(view, uri);
        // These links are pinned to this package. If nothing in the app resolves them, false
        // leaves them to the WebView.
        if ("ofo".equalsIgnoreCase(scheme)) {
            Intent signInIntent = new Intent(Intent.ACTION_VIEW, uri)
                    .setPackage(getPackageName());
            return launchIfResolvable(signInIntent);
        }
        // Any other non-web scheme is blocked without opening anything.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return true;
        // Both http and https on the app's host load in place, except https paths under /r/, such
        // as /r/abc, which open CallActivity instead.
        if ("www.app.example".equalsIgnoreCase(uri.getHost())) {
            if ("https".equalsIgnoreCase(scheme)
                    && uri.getPath() != null
                    && uri.getPath().startsWith("/r/")) {
                Intent callIntent = new Intent(Intent.ACTION_VIEW, uri)
                        .setClass(this, CallActivity.class);
                startActivity(callIntent);
                return true;
            }
            return false;
        }
        // Other hosts go to an external app. If no app handles them, false lets the WebView load
        // them itself.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException error) {
            return false;
        }
    }

    // intent: links may only target this app; otherwise a same-site fallback URL is loaded.
    private boolean handleIntentUrl(WebView view, Uri uri) {
        try {
            // Every outcome, including a parse error, returns true, so the WebView never loads the
            // intent: URL itself.
            Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            String packageName = intent.getPackage();
            // An intent naming another package is dropped, and even its fallback URL is not
            // loaded.
            if (packageName != null && !getPackageName().equals(packageName)) return true;
            intent.setPackage(getPackageName());
            // Clearing component and selector leaves the package alone to decide the target within
            // this app.
            intent.setComponent(null);
            intent.setSelector(null);
            if (launchIfResolvable(intent)) return true;
            String fallback = intent.getStringExtra("browser_fallback_url");
            if (fallback != null) {
                Uri fallbackUri = Uri.parse(fallback);
                // Only an HTTPS fallback on the app's host is loaded. Any other fallback is
                // ignored.
                if ("https".equalsIgnoreCase(fallbackUri.getScheme())
                        && "www.app.example".equalsIgnoreCase(fallbackUri.getHost())) {
                    view.loadUrl(fallback);
                }
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    private boolean launchIfResolvable(Intent intent) {
        // An intent nothing resolves returns false without launching. The catch covers a handler
        // that disappears between the check and the launch.
        if (intent.resolveActivity(getPackageManager()) == null) return false;
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException error) {
            return false;
        }
    }

    // Hands APK downloads from the app's site to the default browser.
    private void handleApkDownload(Uri uri) {
        // For example, the path /downloads/app.apk passes, while /files/app.apk or an http link
        // returns without action.
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || !"www.app.example".equalsIgnoreCase(uri.getHost())
                || uri.getPath() == null
                || !uri.getPath().startsWith("/downloads/")
                || !uri.getPath().endsWith(".apk")) {
            return;
        }
        Intent view = new Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolves the default handler for a generic HTTPS link. If that handler is neither this
        // app nor the system chooser in the "android" package, the APK link is pinned to it so it
        // cannot route back here.
        Intent browserProbe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo browser = getPackageManager().resolveActivity(browserProbe, 0);
        if (browser != null
                && browser.activityInfo != null
                && !getPackageName().equals(browser.activityInfo.packageName)
                && !"android".equals(browser.activityInfo.packageName)) {
            view.setPackage(browser.activityInfo.packageName);
        }
        try {
            startActivity(view);
        } catch (ActivityNotFoundException error) {
            // When no activity can open the link, a toast asks the user to use a browser instead.
            Toast.makeText(this,
                    "Please open the OFO download page in your browser.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
