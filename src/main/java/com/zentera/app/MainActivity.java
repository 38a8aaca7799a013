/*
 * Bridges Android speech recognition to the Capacitor WebView. onCreate registers a JavaScript
 * object named AndroidSpeech whose methods check availability and microphone permission, start,
 * stop and cancel recognition, and mute media streams. Calls from JS hop to the main thread. There
 * a delayed start creates the recognizer, attaches a listener and arms a watchdog. Results, errors
 * and state changes flow back by evaluating guarded window._tsSpeech* callbacks in the page. A
 * shared attempt counter ties each listener callback and delayed task to one start, so bumping it
 * in start, stop, cancel or onDestroy silences work from older attempts.
 */
package com.zentera.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts the Capacitor bridge and owns the single recognizer instance plus all speech state shared
 * between the JS bridge thread and the main thread.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
     * pick out the microphone request.
     */
    private static final int REQ_RECORD_AUDIO = 4321;

    // Speech lifecycle state, driven through the AndroidSpeech JS bridge
    private SpeechRecognizer speechRecognizer;
    /**
     * Fields are volatile because bridge methods such as setPreferOffline write them from the
     * WebView's JavaScript thread while main-thread code reads them.
     */
    private volatile boolean speechListening  = false;
    private volatile boolean speechStarting   = false;

    // Watchdog: if neither onReadyForSpeech nor onError arrives within this
    // time after startListening(), the attempt is torn down and reported to JS.
    private static final long SPEECH_START_WATCHDOG_MS = 5000;

    // Minimum gap between the last recognizer teardown and the next start.
    private static final long SPEECH_TEARDOWN_GAP_MS = 300;

    // Incremented to invalidate callbacks and delayed work of older attempts.
    private volatile int speechAttemptId = 0;
    /**
     * Set by onReadyForSpeech, onError, onResults or onPartialResults of the current attempt. The
     * watchdog reads it to decide whether the start stalled.
     */
    private volatile boolean speechAttemptGotCallback = false;
    /**
     * Zero means no teardown has happened yet, so the first start computes a huge elapsed time and
     * gets no delay.
     */
    private volatile long speechLastTeardownAtMs = 0L;

    /**
     * Bound to the main looper so delayed starts and the watchdog run on the same thread as the
     * runOnUiThread work and never race it.
     */
    private final android.os.Handler speechHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Read at recognizer creation time and again when building the intent, so changing it affects
     * only the next start.
     */
    private volatile boolean speechPreferOffline = false;

    // Whether the music/system/notification streams are currently muted
    // for speech recognition.
    private volatile boolean speechMuted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Web-contents (DevTools) debugging is disabled.
        android.webkit.WebView.setWebContentsDebuggingEnabled(false);
        // Edge-to-edge: let the WebView paint under the status + navigation
        // bars, with a fully transparent navigation bar.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);

        // The object is exposed to page scripts as window.AndroidSpeech. Its annotated methods are
        // invoked on a WebView background thread, which is why the state-changing ones post to the
        // UI thread.
        getBridge().getWebView().addJavascriptInterface(new Object() {

            @android.webkit.JavascriptInterface
            public boolean isAvailable() {
                try {
                    // Any exception from the system query is reported to JS as unavailable rather
                    // than propagating into the bridge.
                    return android.speech.SpeechRecognizer.isRecognitionAvailable(MainActivity.this);
                } catch (Exception e) {
                    return false;
                }
            }

            @android.webkit.JavascriptInterface
            public boolean hasPermission() {
                return ContextCompat.checkSelfPermission(
                        MainActivity.this, android.Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED;
            }

            @android.webkit.JavascriptInterface
            public void requestPermission() {
                runOnUiThread(() -> {
                    // Already-granted permission answers immediately through the same JS callback
                    // the system dialog would use, so the page has one result path.
                    if (hasPermission()) { notifyPermissionResult(true); return; }
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{ android.Manifest.permission.RECORD_AUDIO },
                            REQ_RECORD_AUDIO);
                });
            }

            @android.webkit.JavascriptInterface
            public void setPreferOffline(boolean preferOffline) {
                speechPreferOffline = preferOffline;
            }

            @android.webkit.JavascriptInterface
            public void setMuted(boolean muted) {
                // Muting goes through runOnUiThread so it is ordered with start, stop and cancel
                // on the main thread.
                runOnUiThread(() -> setRecognitionMuted(muted));
            }

            @android.webkit.JavascriptInterface
            public boolean isOnDeviceAvailable() {
                try {
                    // On API 33 and above the system is asked directly.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        return android.speech.SpeechRecognizer.isOnDeviceRecognitionAvailable(MainActivity.this);
                    }
                    // On API 31 and 32 this returns true without querying the system, and below
                    // API 31 it returns false.
                    return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S;
                } catch (Throwable t) {
                    return false;
                }
            }

            @android.webkit.JavascriptInterface
            public void start() {
                runOnUiThread(() -> {
                    // Guard against double-start from the JS side
                    if (speechListening || speechStarting) return;
                    if (!hasPermission()) {
                        notifySpeechError("no_permission", "Microphone permission required");
                        return;
                    }
                    if (!isAvailable()) {
                        notifySpeechError("not_available", "Speech recognition not available on this device");
                        return;
                    }
                    // Marked before the delayed post so a second start arriving during the
                    // teardown gap is rejected by the guard above.
                    speechStarting = true;
                    // Pre-increment gives this attempt a fresh id that the delayed
                    // beginRecognition, the listener and the watchdog all capture.
                    final int attemptId = ++speechAttemptId;

                    // Enforce minimum gap between teardown and next start
                    long sinceTeardown = System.currentTimeMillis() - speechLastTeardownAtMs;
                    // Example: a teardown 100 ms ago gives max(0, 300 - 100) = 200 ms of delay. A
                    // teardown 500 ms ago gives 0.
                    long delayMs = Math.max(0, SPEECH_TEARDOWN_GAP_MS - sinceTeardown);

                    // A leftover recognizer, for example one kept after a stop, is destroyed now,
                    // and the full 300 ms gap is applied after this fresh teardown.
                    if (speechRecognizer != null) {
                        try { speechRecognizer.destroy(); } catch (Exception ignored) {}
                        speechRecognizer = null;
                        speechLastTeardownAtMs = System.currentTimeMillis();
                        delayMs = SPEECH_TEARDOWN_GAP_MS;
                    }

                    speechHandler.postDelayed(() -> beginRecognition(attemptId), delayMs);
                });
            }

            // Runs on the main thread after the gap. It returns early if stop, cancel, onDestroy
            // or a newer start bumped the id meanwhile.
            private void beginRecognition(final int attemptId) {
                if (attemptId != speechAttemptId) return;
                // Use the on-device recogniser when JS asked for offline
                // recognition and it is available.
                boolean createdOnDevice = false;
                // On API 33 and above, availability is checked before creating the on-device
                // recognizer. If the check fails, createdOnDevice stays false and the network
                // recognizer is used.
                if (speechPreferOffline && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    try {
                        if (android.speech.SpeechRecognizer.isOnDeviceRecognitionAvailable(MainActivity.this)) {
                            speechRecognizer = android.speech.SpeechRecognizer
                                    .createOnDeviceSpeechRecognizer(MainActivity.this);
                            createdOnDevice = true;
                        }
                    } catch (Throwable t) {
                        // Fall through to the network recogniser.
                    }
                } else if (speechPreferOffline && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    // If the device does not expose an on-device service, fall
                    // back to the normal recogniser.
                    try {
                        // On API 31 and 32 there is no availability query, so creation is simply
                        // attempted and any Throwable leaves createdOnDevice false.
                        speechRecognizer = android.speech.SpeechRecognizer
                                .createOnDeviceSpeechRecognizer(MainActivity.this);
                        createdOnDevice = true;
                    } catch (Throwable t) {
                        // Fall through to the network recogniser.
                    }
                }
                if (!createdOnDevice) {
                    speechRecognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(MainActivity.this);
                }

                // Each callback compares its captured attemptId with the current one, so events
                // from a torn-down or superseded recognizer are dropped.
                speechRecognizer.setRecognitionListener(new android.speech.RecognitionListener() {

                    @Override public void onReadyForSpeech(Bundle p) {
                        if (attemptId != speechAttemptId) return;
                        speechAttemptGotCallback = true;
                        speechListening = true;
                        speechStarting = false;
                        // Each injected script checks that the page defined the handler first, so
                        // a missing handler is a no-op instead of a script error.
                        postJs("if(window._tsSpeechStart){window._tsSpeechStart();}");
                    }

                    @Override public void onBeginningOfSpeech() {}
                    @Override public void onRmsChanged(float r) {}
                    @Override public void onBufferReceived(byte[] b) {}

                    @Override public void onEndOfSpeech() {
                        // Only signals that audio capture ended. The listening flags stay set
                        // until onResults or onError clears them.
                        postJs("if(window._tsSpeechEnd){window._tsSpeechEnd();}");
                    }

                    @Override public void onError(int error) {
                        if (attemptId != speechAttemptId) return;
                        speechAttemptGotCallback = true;
                        speechListening = false;
                        speechStarting = false;
                        // The raw platform value is passed through in the code, for example error
                        // value N becomes "error_N", while the message comes from the mapping
                        // below.
                        String code = "error_" + error;
                        String msg  = mapErrorCode(error);
                        notifySpeechError(code, msg);
                    }

                    @Override public void onResults(Bundle results) {
                        if (attemptId != speechAttemptId) return;
                        speechAttemptGotCallback = true;
                        speechListening = false;
                        speechStarting = false;
                        java.util.ArrayList<String> matches =
                                results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
                        // Only the first candidate is forwarded. A null or empty list yields an
                        // empty string, so JS always receives a string argument.
                        String text = (matches != null && !matches.isEmpty()) ? matches.get(0) : "";
                        postJs("if(window._tsSpeechFinal){window._tsSpeechFinal(" + jsonStr(text) + ");}");
                    }

                    // Partial results count as a callback for the watchdog but do not clear
                    // listening, since the session continues.
                    @Override public void onPartialResults(Bundle results) {
                        if (attemptId != speechAttemptId) return;
                        speechAttemptGotCallback = true;
                        java.util.ArrayList<String> matches =
                                results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
                        String text = (matches != null && !matches.isEmpty()) ? matches.get(0) : "";
                        postJs("if(window._tsSpeechPartial){window._tsSpeechPartial(" + jsonStr(text) + ");}");
                    }

                    @Override public void onEvent(int eventType, Bundle params) {}
                });

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                // Uses the device default locale as a BCP 47 tag, such as "en-US".
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, java.util.Locale.getDefault().toLanguageTag());
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
                if (speechPreferOffline) {
                    intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
                }

                // Pause tolerance: 2s of silence for both the complete and the
                // possibly-complete thresholds, no minimum utterance length.
                intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2000L);
                intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 2000L);
                intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 0L);

                // Cleared just before startListening so the watchdog sees only callbacks that
                // belong to this attempt.
                speechAttemptGotCallback = false;
                try {
                    speechRecognizer.startListening(intent);
                } catch (Exception e) {
                    speechStarting = false;
                    speechListening = false;
                    // The failed recognizer stays assigned and is destroyed by the next start's
                    // teardown step. The watchdog is not armed because of the early return.
                    notifySpeechError("start_failed", e.getMessage() == null ? "Could not start" : e.getMessage());
                    return;
                }

                // Watchdog: if the system never delivers onReadyForSpeech or onError,
                // reset so the JS overlay doesn't hang. Cancel the native call too.
                speechHandler.postDelayed(() -> {
                    // A later start, stop with no recognizer, cancel or onDestroy changes the id,
                    // which makes this stale watchdog do nothing.
                    if (attemptId != speechAttemptId) return;
                    if (speechAttemptGotCallback) return;
                    speechStarting = false;
                    speechListening = false;
                    if (speechRecognizer != null) {
                        try { speechRecognizer.cancel(); } catch (Exception ignored) {}
                        try { speechRecognizer.destroy(); } catch (Exception ignored) {}
                        speechRecognizer = null;
                        // Recording the teardown time makes the next start wait the 300 ms gap.
                        speechLastTeardownAtMs = System.currentTimeMillis();
                    }
                    notifySpeechError("start_timeout", "Speech recognizer failed to start, please try again");
                }, SPEECH_START_WATCHDOG_MS);
            }

            @android.webkit.JavascriptInterface
            public void stop() {
                runOnUiThread(() -> {
                    // speechListening stays true here. It is cleared when onResults or onError
                    // arrives for this attempt.
                    speechStarting = false;
                    if (speechRecognizer == null) {
                        // Watchdog may have already cancelled/released the recognizer.
                        // Bump attempt id so any delayed work is ignored.
                        speechAttemptId++;
                        return;
                    }
                    try { speechRecognizer.stopListening(); } catch (Exception ignored) {}
                    // onResults will fire asynchronously — don't destroy here
                });
            }

            @android.webkit.JavascriptInterface
            public void cancel() {
                runOnUiThread(() -> {
                    // Incrementing first means any callback the cancelled recognizer still
                    // delivers, and its watchdog, return early.
                    speechAttemptId++; // invalidate any pending delayed starts
                    speechStarting = false;
                    speechListening = false;
                    if (speechRecognizer != null) {
                        try { speechRecognizer.cancel(); } catch (Exception ignored) {}
                        try { speechRecognizer.destroy(); } catch (Exception ignored) {}
                        speechRecognizer = null;
                        speechLastTeardownAtMs = System.currentTimeMillis();
                    }
                });
            }

            // Helpers

            private String mapErrorCode(int error) {
                switch (error) {
                    case android.speech.SpeechRecognizer.ERROR_AUDIO:               return "Audio recording error";
                    case android.speech.SpeechRecognizer.ERROR_CLIENT:              return "Client error";
                    case android.speech.SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "Microphone permission required";
                    case android.speech.SpeechRecognizer.ERROR_NETWORK:             return "Network error";
                    case android.speech.SpeechRecognizer.ERROR_NETWORK_TIMEOUT:     return "Network timeout";
                    case android.speech.SpeechRecognizer.ERROR_NO_MATCH:            return "No speech detected, try again";
                    case android.speech.SpeechRecognizer.ERROR_RECOGNIZER_BUSY:     return "Recogniser busy, try again";
                    case android.speech.SpeechRecognizer.ERROR_SERVER:              return "Server error";
                    case android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT:      return "Didn't hear anything, try again";
                    case android.speech.SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:   return "Too many requests, try again shortly";
                    case android.speech.SpeechRecognizer.ERROR_SERVER_DISCONNECTED: return "Speech service disconnected, try again";
                    case android.speech.SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED: return "Language not supported";
                    case android.speech.SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: return "Language unavailable";
                    case android.speech.SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT: return "Cannot check speech support";
                    // Unlisted values still produce a readable message, for example an unmapped
                    // value N gives "Speech error (N)".
                    default: return "Speech error (" + error + ")";
                }
            }

            private void notifySpeechError(String code, String message) {
                postJs("if(window._tsSpeechError){window._tsSpeechError("
                        + jsonStr(code) + "," + jsonStr(message) + ");}");
            }

            private String jsonStr(String s) {
                // Null becomes an empty JS string literal, so callers can pass
                // e.getMessage()-style values directly.
                if (s == null) return "\"\"";
                // Escapes backslash first so later escapes are not doubled. Example: He said "hi"
                // followed by a newline becomes "He said \"hi\"\n" as a quoted literal.
                return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("\n", "\\n").replace("\r", "\\r") + "\"";
            }

            private void postJs(final String js) {
                android.webkit.WebView wv = getBridge().getWebView();
                // Posting to the WebView lets callers on any thread queue script evaluation. The
                // null callback discards the script's return value.
                wv.post(() -> wv.evaluateJavascript(js, null));
            }

        }, "AndroidSpeech");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_RECORD_AUDIO) {
            // An empty result array is treated as denied.
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            notifyPermissionResult(granted);
        }
    }

    private void notifyPermissionResult(boolean granted) {
        android.webkit.WebView wv = getBridge().getWebView();
        // The boolean concatenates as the literal true or false in the script.
        wv.post(() -> wv.evaluateJavascript(
                "if(window._tsSpeechPermissionResult){window._tsSpeechPermissionResult("
                        + granted + ");}", null));
    }

    @SuppressWarnings("deprecation")
    private void setRecognitionMuted(boolean muted) {
        // Repeated calls with the same state do nothing, so the streams are adjusted once per
        // change. The flag is updated before the audio calls and records the requested state even
        // if they fail.
        if (muted == speechMuted) return;
        speechMuted = muted;
        try {
            android.media.AudioManager am =
                    (android.media.AudioManager) getSystemService(android.content.Context.AUDIO_SERVICE);
            if (am == null) return;
            if (muted) {
                int[] streams = new int[]{
                        android.media.AudioManager.STREAM_MUSIC,
                        android.media.AudioManager.STREAM_SYSTEM,
                        android.media.AudioManager.STREAM_NOTIFICATION
                };
                for (int stream : streams) {
                    // A flag value of 0 adjusts the stream without showing the system volume UI.
                    am.adjustStreamVolume(stream, android.media.AudioManager.ADJUST_MUTE, 0);
                }
            } else {
                int[] streams = new int[]{
                        android.media.AudioManager.STREAM_MUSIC,
                        android.media.AudioManager.STREAM_SYSTEM,
                        android.media.AudioManager.STREAM_NOTIFICATION
                };
                for (int stream : streams) {
                    // Unmutes the same three streams that the muting branch muted.
                    am.adjustStreamVolume(stream, android.media.AudioManager.ADJUST_UNMUTE, 0);
                }
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onDestroy() {
        // Bumping the id stops callbacks still in flight. removeCallbacksAndMessages(null) then
        // drops every pending delayed start and watchdog on this handler.
        speechAttemptId++; // invalidate delayed work
        speechHandler.removeCallbacksAndMessages(null);
        if (speechRecognizer != null) {
            try { speechRecognizer.destroy(); } catch (Exception ignored) {}
            speechRecognizer = null;
        }
        // Restores the streams before the activity goes away, so a session that was muted does not
        // leave the device silent.
        try { setRecognitionMuted(false); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
