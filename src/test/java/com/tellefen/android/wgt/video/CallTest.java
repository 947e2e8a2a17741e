/*
 * Runs one-to-one calls between this app, signed in as user 1, and a plain socket client for user
 * 2, all through a fresh local backend. User 3 is brought online only for an audio call, and user
 * 4 never connects. Each test either has VideoCallModule place a call and builds the started call
 * screen from its intent, or broadcasts an incoming call. The peer then sends signalling commands
 * and awaits the Get-prefixed frames the app sends back. Private call-screen state, such as the
 * peer connection and the RTC helper, is read by reflection.
 */
package com.tellefen.android.wgt.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.tellefen.android.wgt.Peer;
import com.tellefen.android.wgt.ReactHost;
import com.tellefen.android.wgt.ShadowRingtoneManager;
import com.tellefen.android.wgt.backend.BackendServer;
import com.tellefen.android.wgt.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.PeerConnection;

/** One-to-one calls; user 1 is this app, user 2 the peer's app (a plain socket client). */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /** What the peer's app offers or answers: an audio and a video track. */
    private static final String PEER_SDP = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\na=msid:peer peera0\r\na=rtpmap:111 opus/48000/2\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\na=msid:peer peerv0\r\na=rtpmap:96 VP8/90000\r\n";
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private ReactHost host;
    /**
     * The socket client for user 2: tests send commands as it and await or count the frames it
     * receives.
     */
    private Peer li;

    /**
     * Each test waits until this app's socket has connected and user 2 is online before calling.
     */
    @Before
    public void start() throws Exception {
        backend = new BackendServer().start();
        backend.addUser(1, "Wang", null, "t1");
        backend.addUser(2, "Li", null, "t2");
        backend.addUser(3, "Zhao", null, "t3");
        backend.addUser(4, "Sun", null, "t4");
        // A second token for user 1, used as another device of the same user that accepts a call
        // elsewhere.
        backend.addToken("t1-web", 1);
        host = new ReactHost().start(null, backend, 1, "t1");
        host.await("native-socket-connect");
        li = new Peer(backend, "t2");
        ReactHost.until(() -> backend.isOnline(2));
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    /**
     * Polls until an activity start is recorded and returns it, taking it off the shadow's queue.
     */
    private Intent startedActivity() {
        Intent[] started = new Intent[1];
        ReactHost.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * The session description is JSON nested as a string inside the outer JSON, next to userId 1.
     */
    private static String sdp(String type) {
        JSONObject description = new JSONObject();
        description.put("type", type);
        description.put("sdp", PEER_SDP);
        JSONObject data = new JSONObject();
        data.put("userId", 1);
        data.put("sdp", description.toJSONString());
        return data.toJSONString();
    }

    /**
     * Reads the screen's private peer connection by reflection.
     */
    private static PeerConnection connection(Activity call) {
        return ReflectionHelpers.getField(call, "mPeerConnection");
    }

    private static RtcInit rtc(Activity call) {
        return ReflectionHelpers.getField(call, "rtcInit");
    }

    /** Calls Li, who accepts and answers: the video call is up. */
    private ActivityController<VideoCallActivity> videoCall() {
        // The promise's result does not matter here.
        host.module(VideoCallModule.class).call("Li", 2, mock(Promise.class));
        ActivityController<VideoCallActivity> controller = Robolectric.buildActivity(VideoCallActivity.class, startedActivity()).setup();
        li.send("AcceptCall", "{\"userId\":1}");
        li.await("GetSDP");
        li.send("SendAnswerSDP", sdp("answer"));
        // The call counts as up once the answer is set as the remote description.
        ReactHost.until(() -> connection(controller.get()).getRemoteDescription() != null);
        return controller;
    }

    /**
     * While a video call to user 2 is open, a second call to user 2 resolves busy and a call to
     * the never-connected user 4 resolves notOnline, each within 5 s.
     */
    @Test
    public void callOpensTheScreenOnWaitAcceptAndResolvesNotOnlineOrBusy() {
        host.module(VideoCallModule.class).call("Li", 2, mock(Promise.class));
        Intent video = startedActivity();
        assertEquals(VideoCallActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("call", video.getStringExtra("activityType"));
        assertEquals(2, video.getIntExtra("callUserId", 0));
        assertEquals("Li", video.getStringExtra("userName"));

        Promise busy = mock(Promise.class);
        host.module(VideoCallModule.class).callAudio("Li", 2, busy);
        // Up to 5 s is allowed for the answer to come back through the backend.
        verify(busy, timeout(5000)).resolve(JavaOnlyMap.of("msg", "busy"));
        Promise notOnline = mock(Promise.class);
        host.module(VideoCallModule.class).call("Sun", 4, notOnline);
        verify(notOnline, timeout(5000)).resolve(JavaOnlyMap.of("msg", "notOnline"));

        // User 3 comes online only now, so an audio call to them opens AudioCallActivity.
        new Peer(backend, "t3");
        ReactHost.until(() -> backend.isOnline(3));
        host.module(VideoCallModule.class).callAudio("Zhao", 3, mock(Promise.class));
        Intent audio = startedActivity();
        assertEquals(AudioCallActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals(3, audio.getIntExtra("callUserId", 0));
    }

    @Test
    public void callerOffersTakesTheAnswerAndCandidatesAndEndsOnRemoteHangUp() {
        host.module(VideoCallModule.class).call("Li", 2, mock(Promise.class));
        ActivityController<VideoCallActivity> controller = Robolectric.buildActivity(VideoCallActivity.class, startedActivity()).setup();
        VideoCallActivity call = controller.get();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Before acceptance the caller rings: the audio mode is MODE_RINGTONE and the last
        // ringtone is playing.
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        verify(ShadowRingtoneManager.last).play();

        // Acceptance makes the caller send its offer, stop the ringtone and switch to
        // MODE_IN_COMMUNICATION.
        li.send("AcceptCall", "{\"userId\":1}");
        JSONObject offer = li.await("GetSDP");
        assertEquals(1, offer.getIntValue("userId"));
        JSONObject description = JSON.parseObject(offer.getString("sdp"));
        assertEquals("offer", description.getString("type"));
        assertTrue(description.getString("sdp").contains("m=video"));
        verify(ShadowRingtoneManager.last).stop();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        JSONObject candidate = JSON.parseObject(li.await("GetCandidate").getString("candidate"));
        // Candidates travel as JSON inside a string, with id "0" and label 0.
        assertEquals("0", candidate.getString("id"));
        assertEquals(0, candidate.getIntValue("label"));
        assertTrue(candidate.getString("candidate").startsWith("candidate:"));

        li.send("SendAnswerSDP", sdp("answer"));
        ReactHost.until(() -> connection(call).getRemoteDescription() != null);
        assertEquals(PEER_SDP, connection(call).getRemoteDescription().description);
        // The peer's candidate names port 5000, and it counts as applied once the stats report a
        // port member of 5000.
        li.send("SendCandidate", "{\"userId\":1,\"candidate\":\"{\\\"id\\\":\\\"0\\\",\\\"label\\\":0,\\\"candidate\\\":\\\"candidate:2 1 udp 1 127.0.0.1 5000 typ host\\\"}\"}");
        List<Object> added = new ArrayList<>();
        // Polls getStats, idling 50 ms each time so the stats callback can run.
        ReactHost.until(() -> {
            connection(call).getStats(report -> report.getStatsMap().values().forEach(stats -> added.add(stats.getMembers().get("port"))));
            ReactHost.idle(50);
            return added.contains(5000);
        });
        // A remote hang-up finishes the screen and shows the toast checked below.
        li.send("StopVideoChat", "{\"userId\":1}");
        ReactHost.until(call::isFinishing);
        assertEquals("对方已挂断", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        ReactHost.idle(300);
        // Since the peer ended the call, destroying the screen sends no GetStopVideoChat back.
        assertTrue(li.frames("GetStopVideoChat").isEmpty());
    }

    @Test
    public void audioCallerHearsTheRejection() {
        host.module(VideoCallModule.class).callAudio("Li", 2, mock(Promise.class));
        AudioCallActivity call = Robolectric.buildActivity(AudioCallActivity.class, startedActivity()).setup().get();
        // The caller's screen hides the incoming-call controls.
        assertEquals(View.GONE, call.findViewById(R.id.ll_coming_call).getVisibility());
        li.send("RejectCall", "{\"userId\":1}");
        ReactHost.until(call::isFinishing);
        assertEquals("对方拒绝接听", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Broadcasts the incoming-call action limited to this package and checks that the screen it
     * starts is of the given type with activityType receive; a null callType opens
     * VideoCallActivity and "audio" opens AudioCallActivity.
     */
    private <T extends Activity> ActivityController<T> incoming(Class<T> type, String callType) {
        app.sendBroadcast(new Intent(app.getPackageName() + ".action.incomingcall").setPackage(app.getPackageName())
                .putExtra("type", callType).putExtra("userName", "Li").putExtra("callUserId", 2));
        // Lets the main looper deliver the broadcast before the started activity is looked for.
        ReactHost.idle(10);
        Intent intent = startedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals("receive", intent.getStringExtra("activityType"));
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void calleeAcceptsOnceAnswersTheOfferAndHangsUp() {
        ActivityController<VideoCallActivity> controller = incoming(VideoCallActivity.class, null);
        VideoCallActivity call = controller.get();
        assertEquals(View.VISIBLE, call.findViewById(R.id.ll_coming_call).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.btn_hangup_call).getVisibility());
        // Mute pressed before answering leaves the audio track enabled.
        call.findViewById(R.id.iv_mute).performClick();
        assertTrue(rtc(call).getAudioTrack().enabled());
        call.findViewById(R.id.btn_answer_call).performClick();
        // The accept frame carries userId 1.
        assertEquals(2, li.await("GetAcceptCall").getIntValue("userId") + 1);
        assertFalse(call.findViewById(R.id.btn_answer_call).isEnabled());

        // The peer offers and the callee answers with a sendrecv description.
        li.send("SendSDP", sdp("offer"));
        JSONObject answer = JSON.parseObject(li.await("GetAnswerSDP").getString("sdp"));
        assertEquals("answer", answer.getString("type"));
        assertTrue(answer.getString("sdp").contains("a=sendrecv"));
        // The hang-up button becomes visible once the call connects, and the incoming controls are
        // hidden.
        ReactHost.until(() -> call.findViewById(R.id.btn_hangup_call).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, call.findViewById(R.id.ll_coming_call).getVisibility());

        // Back press and destroy end the call, and the peer gets GetStopVideoChat with userId 1.
        call.onBackPressed();
        controller.pause().stop().destroy();
        assertEquals(2, li.await("GetStopVideoChat").getIntValue("userId") + 1);
        assertEquals(1, li.frames("GetAcceptCall").size());
    }

    @Test
    public void calleeRejectsOrIsAnsweredElsewhere() {
        // Rejecting finishes the screen at once, sends GetRejectCall, and frees the EGL context
        // although no call connected.
        ActivityController<AudioCallActivity> audio = incoming(AudioCallActivity.class, "audio");
        assertEquals(View.VISIBLE, audio.get().findViewById(R.id.ll_coming_call).getVisibility());
        audio.get().findViewById(R.id.btn_reject_call).performClick();
        assertTrue(audio.get().isFinishing());
        audio.pause().stop().destroy();
        li.await("GetRejectCall");
        assertReleased(rtc(audio.get()));

        ActivityController<VideoCallActivity> video = incoming(VideoCallActivity.class, null);
        // User 1's other device accepts user 2's call: user 2 gets GetAcceptCall and this screen
        // finishes with the toast checked below.
        new Peer(backend, "t1-web").send("AcceptCall", "{\"userId\":2}");
        ReactHost.until(video.get()::isFinishing);
        assertEquals("已在其它地方接听", ShadowToast.getTextOfLatestToast());
        li.await("GetAcceptCall");
        video.pause().stop().destroy();
        assertReleased(rtc(video.get()));
    }

    /** No call connected, yet the screen's EGL context is given back (a second release throws). */
    private static void assertReleased(RtcInit rtc) {
        assertThrows(RuntimeException.class, () -> rtc.getEglBase().release());
    }

    /**
     * Runs on a 360dp xhdpi screen with native graphics so views get real sizes. It then switches
     * between audio and video both ways, toggles mute and speaker, follows wired and Bluetooth
     * headsets, switches camera, saves a screenshot, and moves the remote view into the floating
     * window and back.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void inCallSwitchesMuteSpeakerHeadsetCameraScreenshotAndFloatingWindow() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        ActivityController<VideoCallActivity> controller = videoCall();
        VideoCallActivity call = controller.get();
        // on a 360dp phone every control gets the width it asks for
        for (int id : new int[] {R.id.iv_mute, R.id.iv_handsfree, R.id.iv_voice_video, R.id.tv_voice_video,
                R.id.btn_switch_camera, R.id.btn_shots_camera, R.id.btn_hangup_call}) {
            View control = call.findViewById(id);
            int width = control.getWidth();
            // Measured without constraints, the width the control wants must not exceed the width
            // it was laid out with.
            control.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            assertTrue(call.getResources().getResourceEntryName(id), width > 0 && width >= control.getMeasuredWidth());
        }
        RtcInit rtc = rtc(call);
        TextView switchText = call.findViewById(R.id.tv_voice_video);

        // Switching to audio disables the video track, changes the label to switch_video and sends
        // GetChangeChatType with type audio.
        call.findViewById(R.id.iv_voice_video).performClick();
        assertFalse(rtc.getVideoTrack().enabled());
        assertEquals(call.getString(R.string.switch_video), switchText.getText().toString());
        assertEquals("audio", li.await("GetChangeChatType").getString("type"));
        // The peer switches back to video, which re-enables the track and sets the label to
        // switch_voice.
        li.send("ChangeChatType", "{\"userId\":1,\"type\":\"video\"}");
        ReactHost.until(() -> rtc.getVideoTrack().enabled());
        ReactHost.until(() -> call.getString(R.string.switch_voice).equals(switchText.getText().toString()));
        // Still one GetChangeChatType frame: the peer's own change is not echoed back.
        assertEquals(1, li.frames("GetChangeChatType").size());

        call.findViewById(R.id.iv_mute).performClick();
        assertFalse(rtc.getAudioTrack().enabled());
        // After this click the speaker is off.
        call.findViewById(R.id.iv_handsfree).performClick();
        assertFalse(audio.isSpeakerphoneOn());

        // Plugging a wired headset leaves both SCO and the speaker off.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ReactHost.idle(10);
        assertFalse(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());
        // A connected Bluetooth headset turns SCO on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        ReactHost.idle(10);
        assertTrue(audio.isBluetoothScoOn());
        // With the Bluetooth headset disconnected and the wired one unplugged, audio goes back to
        // the speaker.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        ReactHost.idle(10);
        assertTrue(audio.isSpeakerphoneOn());

        // Switching camera moves away from the front camera.
        call.onClickSwitchCamera(null);
        assertFalse(rtc.isCurrentCameraFront());
        // The screenshot is written as one .jpg in the wgt folder under external storage; the test
        // polls until the file appears.
        call.onClickShotsCamera(null);
        File gallery = new File(Environment.getExternalStorageDirectory(), "wgt");
        ReactHost.until(() -> gallery.listFiles() != null && gallery.listFiles().length == 1);
        assertTrue(gallery.listFiles()[0].getName().endsWith(".jpg"));

        // With overlay permission granted, pausing the screen starts FloatingViewService.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).clearStartedServices();
        controller.pause();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FloatingViewService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records started services, so the service is created and started by
        // hand.
        Robolectric.buildService(FloatingViewService.class, service).create().startCommand(0, 1);
        // The remote surface has left the call layout and now sits under the floating root view.
        assertNull(call.findViewById(R.id.RemoteSurfaceView));
        View floating = (View) FloatWindowConstents.mRemoteSurfaceView.getParent();
        assertEquals(R.id.call_float_root_view, floating.getId());
        // the scale tap brings the running call screen back: singleTop, as it is the top of its task
        floating.findViewById(R.id.ivScale).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoCallActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
        // Delivering the intent and resuming puts the remote surface back into
        // layout_surface_container and stops the floating service.
        controller.newIntent(back).resume();
        assertEquals(R.id.layout_surface_container, ((View) FloatWindowConstents.mRemoteSurfaceView.getParent()).getId());
        assertEquals(FloatingViewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
