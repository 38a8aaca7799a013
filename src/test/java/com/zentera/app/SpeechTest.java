/*
 * Drives the activity's AndroidSpeech JavaScript interface by reflection and checks the JavaScript
 * it sends back to the page, while Robolectric shadows play the system's part for permissions, the
 * package manager, the speech recognizer and audio. Each test starts from a fresh launch. Calls go
 * through call(), and recognizer events are injected through ShadowSpeechRecognizer triggers. js()
 * flushes the main looper before reading the last evaluated script, so posted callbacks are seen.
 * Time moves only through idle(), which makes the five-second start timeout and the 300 ms restart
 * gap exact and testable.
 */
package com.zentera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2 to 6: the AndroidSpeech interface as the page calls it, the host playing the system's part. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView webView;
    /**
     * The object registered under AndroidSpeech; its class is not known here, so it is held as
     * Object and reached only through call().
     */
    private Object speech;

    @Before
    public void launch() {
        // A new activity per test, so permission, recognizer and mute state set by one test is not
        // seen by the next.
        controller = Host.launch();
        activity = controller.get();
        // Shadow of the Bridge's WebView, which records registered interfaces and the last
        // evaluated script.
        webView = shadowOf(activity.getBridge().getWebView());
        speech = webView.getJavascriptInterface("AndroidSpeech");
        // The host's clock starts near 0, a device's at the epoch: let it pass the teardown gap once.
        idle(300);
    }

    // Permission

    @Test
    public void grantedPermissionIsAnsweredAtOnce() {
        grantMicrophone();
        // Methods invoked by reflection return boxed values, so booleans are compared with
        // assertEquals rather than assertTrue.
        assertEquals(true, call("hasPermission"));
        call("requestPermission");
        assertEquals("if(window._tsSpeechPermissionResult){window._tsSpeechPermissionResult(true);}", js());
        // With the permission already held, no system request is made and the answer goes straight
        // to the page.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void missingPermissionIsAskedWithCode4321AndTheAnswerReported() {
        assertEquals(false, call("hasPermission"));
        call("requestPermission");
        // The activity asks with request code 4321; the test then feeds results back through
        // onRequestPermissionsResult as the system would.
        assertEquals(4321, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] mic = {Manifest.permission.RECORD_AUDIO};
        activity.onRequestPermissionsResult(4321, mic, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(js().contains("_tsSpeechPermissionResult(true)"));
        activity.onRequestPermissionsResult(4321, mic, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(js().contains("_tsSpeechPermissionResult(false)"));
        // Empty arrays are reported as a refusal rather than ignored.
        activity.onRequestPermissionsResult(4321, new String[0], new int[0]);
        assertTrue(js().contains("_tsSpeechPermissionResult(false)"));
    }

    // Availability

    @Test
    public void availabilityFollowsTheRecognitionServiceAndTheOnDeviceAnswer() {
        // With no service answering the android.speech.RecognitionService intent, isAvailable is
        // false.
        assertEquals(false, call("isAvailable"));
        addRecognitionService();
        assertEquals(true, call("isAvailable"));
        // The on-device answer is driven only by the shadow's static flag, set here both ways.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        assertEquals(false, call("isOnDeviceAvailable"));
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        assertEquals(true, call("isOnDeviceAvailable"));
    }

    // Dictation

    @Test
    public void startRefusesWithoutPermissionThenWithoutService() {
        call("start");
        // The permission check comes first: with neither permission nor service, the error is
        // no_permission.
        assertEquals(error("no_permission", "Microphone permission required"), js());
        grantMicrophone();
        call("start");
        assertEquals(error("not_available", "Speech recognition not available on this device"), js());
        // Neither refusal creates a recognizer.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void dictationListensInTheDeviceLanguageAndReportsEachEvent() {
        // The language extra follows the default Locale's language tag, so setting de-AT here must
        // yield "de-AT" in the intent.
        Locale.setDefault(Locale.forLanguageTag("de-AT"));
        ShadowSpeechRecognizer recognizer = startListening();
        Intent intent = recognizer.getLastRecognizerIntent();
        assertEquals("de-AT", intent.getStringExtra("android.speech.extra.LANGUAGE"));
        assertTrue(intent.getBooleanExtra("android.speech.extra.PARTIAL_RESULTS", false));
        // Without setPreferOffline the extra is absent rather than false, and the regular
        // recognizer is used.
        assertFalse(intent.hasExtra("android.speech.extra.PREFER_OFFLINE"));
        assertFalse(onDevice());

        recognizer.triggerOnReadyForSpeech(new Bundle());
        assertEquals("if(window._tsSpeechStart){window._tsSpeechStart();}", js());
        // A second start while already listening creates nothing new: after the 300 ms gap the
        // latest recognizer is still the same one.
        call("start");
        idle(300);
        assertSame(recognizer, latest());
        recognizer.triggerOnPartialResults(results("hel"));
        assertEquals("if(window._tsSpeechPartial){window._tsSpeechPartial(\"hel\");}", js());
        recognizer.triggerOnEndOfSpeech();
        assertEquals("if(window._tsSpeechEnd){window._tsSpeechEnd();}", js());
        // The transcript is escaped for a JavaScript string literal: each quote gains a backslash,
        // a backslash is doubled, and newline and carriage return become the two-character escapes
        // \n and \r.
        recognizer.triggerOnResults(results("say \"hi\"\\\nnext\r"));
        assertEquals("if(window._tsSpeechFinal){window._tsSpeechFinal(\"say \\\"hi\\\"\\\\\\nnext\\r\");}", js());
    }

    @Test
    public void preferOfflineTakesTheOnDeviceRecognizerWhenTheSystemHasIt() {
        // Preferring offline on a system that offers on-device recognition both sets
        // PREFER_OFFLINE and creates the on-device recognizer.
        call("setPreferOffline", true);
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        ShadowSpeechRecognizer recognizer = startListening();
        assertTrue(recognizer.getLastRecognizerIntent().getBooleanExtra("android.speech.extra.PREFER_OFFLINE", false));
        assertTrue(onDevice());
    }

    @Test
    public void recognizerErrorsCarryTheirCodeAndMessage() {
        ShadowSpeechRecognizer recognizer = startListening();
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // ERROR_NO_MATCH is code 7, giving error_7 with its own message; an unmapped code such as
        // 99 gets error_99 and a generic message that includes the number.
        assertEquals(error("error_7", "No speech detected, try again"), js());
        recognizer.triggerOnError(99);
        assertEquals(error("error_99", "Speech error (99)"), js());
    }

    @Test
    public void stopEndsListeningAndTheFinalResultStillArrives() {
        ShadowSpeechRecognizer recognizer = startListening();
        recognizer.triggerOnReadyForSpeech(new Bundle());
        // stop only ends listening: the recognizer is not destroyed, so the final result is still
        // delivered to the page.
        call("stop");
        recognizer.triggerOnResults(results("done"));
        assertEquals("if(window._tsSpeechFinal){window._tsSpeechFinal(\"done\");}", js());
        assertFalse(recognizer.isDestroyed());
    }

    // Cancel and watchdog

    @Test
    public void cancelReportsNothingMoreAndReleasesTheRecognizer() {
        ShadowSpeechRecognizer recognizer = startListening();
        recognizer.triggerOnReadyForSpeech(new Bundle());
        // Snapshot of the last script before cancel; nothing afterwards may change it, including
        // late results, errors and the watchdog over 6000 ms.
        String before = js();
        call("cancel");
        // cancel destroys the recognizer at once, and later triggers on its shadow reach no page
        // callback.
        assertTrue(recognizer.isDestroyed());
        recognizer.triggerOnResults(results("late"));
        recognizer.triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        idle(6000);
        assertEquals(before, js());
    }

    @Test
    public void aSilentStartTimesOutAfterFiveSecondsAndAnAnsweredOneDoesNot() {
        ShadowSpeechRecognizer recognizer = startListening();
        // Without onReadyForSpeech the watchdog fires at exactly 5000 ms: nothing is sent at 4999,
        // then the timeout error arrives at 5000 and the recognizer is destroyed.
        idle(4999);
        assertNull(webView.getLastEvaluatedJavascript());
        idle(1);
        assertEquals(error("start_timeout", "Speech recognizer failed to start, please try again"), js());
        assertTrue(recognizer.isDestroyed());

        // A restart after the timeout waits out the 300 ms gap; once the new recognizer reports
        // ready, 6000 ms pass with the ready event still the last script.
        call("start");
        idle(300);
        recognizer = latest();
        recognizer.triggerOnReadyForSpeech(new Bundle());
        idle(6000);
        assertEquals("if(window._tsSpeechStart){window._tsSpeechStart();}", js());
    }

    @Test
    public void aStartRightAfterATeardownWaitsTheGap() {
        ShadowSpeechRecognizer first = startListening();
        first.triggerOnResults(results("one"));
        // After a final result, a new start destroys the old recognizer before returning but
        // creates the next one only after the gap.
        call("start");
        assertTrue(first.isDestroyed());
        idle(299);
        // At 299 ms the latest recognizer is still the first one; one more millisecond creates the
        // new one.
        assertSame(first, latest());
        idle(1);
        assertNotSame(first, latest());
    }

    // Muting

    @Test
    public void mutingTogglesThreeStreamsOnceAndDestroyUnmutesAndReleases() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int[] streams = {AudioManager.STREAM_MUSIC, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_NOTIFICATION};
        // Muting sets all three streams, and a repeated setMuted(true) leaves them untouched,
        // shown by music staying unmuted after it is cleared by hand.
        call("setMuted", true);
        for (int stream : streams) assertTrue(audio.isStreamMute(stream));
        shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, false);
        call("setMuted", true);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        call("setMuted", false);
        for (int stream : streams) assertFalse(audio.isStreamMute(stream));

        ShadowSpeechRecognizer recognizer = startListening();
        call("setMuted", true);
        // Destroying the activity while muted and listening releases the recognizer and restores
        // all three streams.
        controller.pause().stop().destroy();
        assertTrue(recognizer.isDestroyed());
        for (int stream : streams) assertFalse(audio.isStreamMute(stream));
    }

    // Helpers

    private ShadowSpeechRecognizer startListening() {
        // Grants the permission and registers a service so start passes both checks; idle(0) runs
        // whatever start posted to the main looper, so the returned shadow belongs to the
        // recognizer just made.
        grantMicrophone();
        addRecognitionService();
        call("start");
        idle(0);
        return latest();
    }

    private static ShadowSpeechRecognizer latest() {
        // Reads the shadow's static record of the most recently created recognizer, so it is only
        // meaningful once a start has created one.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private void grantMicrophone() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private void addRecognitionService() {
        // The component itself is arbitrary; the intent filter for
        // android.speech.RecognitionService is what makes isAvailable true.
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Service");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager())
                .addIntentFilterForService(service, new IntentFilter("android.speech.RecognitionService"));
    }

    private boolean onDevice() {
        // The on-device choice is only held in private framework fields, so it is read by
        // reflection through mDelegate and then mOnDevice.
        Object recognizer = ReflectionHelpers.getField(ShadowSpeechRecognizer.getLatestSpeechRecognizer(), "mDelegate");
        return ReflectionHelpers.getField(recognizer, "mOnDevice");
    }

    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        // One candidate transcript under RESULTS_RECOGNITION, the key the interface reads results
        // from.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return bundle;
    }

    private static String error(String code, String message) {
        // Builds the guarded error call the activity sends; code and message are inserted
        // unescaped, so they must not contain quotes.
        return "if(window._tsSpeechError){window._tsSpeechError(\"" + code + "\",\"" + message + "\");}";
    }

    private String js() {
        // Runs pending main-looper work first, so posted evaluateJavascript calls are recorded
        // before the read.
        idle(0);
        return webView.getLastEvaluatedJavascript();
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms, running every task due by then; idle(0)
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Object call(String name, Object... args) {
        try {
            // Takes the first public method with that name, ignoring parameter types, and passes
            // the arguments as given; results come back boxed.
            for (Method method : speech.getClass().getMethods()) {
                if (method.getName().equals(name)) {
                    // Needed when the interface's class itself is not public, even though
                    // getMethods only returns public methods.
                    method.setAccessible(true);
                    return method.invoke(speech, args);
                }
            }
            // An unknown name and any exception thrown by the invoked method both end as test
            // failures, the latter with the original as its cause.
            throw new AssertionError("AndroidSpeech has no " + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
