/*
 * Tests the utility classes the modules rely on against Robolectric's shadows: text-to-speech, VPN
 * detection, saving a bitmap to the gallery, headset detection and audio routing, date
 * differences, file reads and writes, and the socket message queue. Tests that touch a singleton
 * reset or clean it first, so each starts from a known state. Broadcasts reach their receivers
 * through ReactHost.idle, which runs the main looper.
 */
package com.tellefen.android.wgt.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.speech.tts.TextToSpeech;

import com.tellefen.android.wgt.ReactHost;
import com.tellefen.android.wgt.speech.SystemTTS;
import com.tellefen.android.wgt.websocket.SocketMessageQueue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The library calls that the modules use, and those offered as they are. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void systemTtsSpeaksOrToastsWhenTheLanguageIsUnsupported() throws Exception {
        // Marks English available. After reset below, no language is marked, which drives play
        // into the toast branch.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        SystemTTS tts = newTts();
        tts.play("hello");
        assertEquals("hello", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // reset clears the language availability, so the next engine's language check fails and
        // play shows the unsupported toast instead of speaking.
        ShadowTextToSpeech.reset();
        newTts().play("again");
        assertEquals("暂不支持", ShadowToast.getTextOfLatestToast());
        // The newest engine never spoke, so its last spoken text is null.
        assertEquals(null, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // a screen closed the engine; later speech starts a new one
        SystemTTS.getInstance(app).destroy();
        // After destroy, the next getInstance must give a live engine: the latest instance is not
        // shut down and did receive the text.
        SystemTTS.getInstance(app).play("later");
        assertFalse(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertEquals("later", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    private SystemTTS newTts() throws Exception {
        // Clearing the private static singleton by reflection makes getInstance build a new
        // SystemTTS and with it a new engine.
        Field singleton = SystemTTS.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        SystemTTS tts = SystemTTS.getInstance(app);
        // the engine is ready
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void isVpnOnlyWithAnAvailableVpnNetwork() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Starts with no networks, so only the ones added below count.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(98), network(ConnectivityManager.TYPE_WIFI, "WIFI"));
        // A Wi-Fi network alone is not reported as a VPN.
        assertFalse(NetworkUtil.IsVPN(app));
        NetworkInfo vpn = network(ConnectivityManager.TYPE_VPN, "VPN");
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(99), vpn);
        assertTrue(NetworkUtil.IsVPN(app));
        // A VPN network that is no longer available stops counting, so IsVPN checks availability
        // as well as presence.
        shadowOf(vpn).setAvailableStatus(false);
        assertFalse(NetworkUtil.IsVPN(app));
    }

    private static NetworkInfo network(int type, String typeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is written into the private mTypeName field by reflection, because the
        // factory takes no name.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    @Test
    public void saveImageToGalleryWritesAJpegAndAsksForAScan() {
        ImageUtil.saveImageToGallery(app, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Expects exactly one file in the wgt folder of external storage, so any earlier file
        // there would break the count.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "wgt").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        assertEquals("图片已保存至" + saved[0], ShadowToast.getTextOfLatestToast());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The scan request is the last broadcast sent, and its data is the saved file's URI.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }

    @Test
    public void headsetStatusListenersAndAudioRouting() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        HeadSetManager headsets = HeadSetManager.getInstance();
        // With no Bluetooth headset profile and no wired headset the status is none. Bluetooth
        // comes from the adapter's headset profile state, and a wired headset takes precedence
        // over Bluetooth.
        assertEquals(HeadSetManager.HEADSET_STATUS_NO, headsets.getHeadSetStatus(app));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        assertEquals(HeadSetManager.HEADSET_STATUS_BLUETOOTH, headsets.getHeadSetStatus(app));
        audio.setWiredHeadsetOn(true);
        assertEquals(HeadSetManager.HEADSET_STATUS_WIRED, headsets.getHeadSetStatus(app));
        // Wired is switched off again, so the listener results below come from the broadcasts
        // alone.
        audio.setWiredHeadsetOn(false);

        List<Integer> heard = new ArrayList<>();
        HeadSetManager.OnHeadSetListener listener = heard::add;
        headsets.register(app);
        headsets.addListener(listener);
        // The plug broadcasts carry state 1, then 0, then no state extra at all.
        broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG));
        // another Bluetooth profile drops while the headset profile stays
        broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
        broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTING));
        broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        // Seven broadcasts yield six listener calls, listed here in the order they were heard.
        assertEquals(List.of(HeadSetManager.HEADSET_STATUS_WIRED, HeadSetManager.HEADSET_STATUS_BLUETOOTH, HeadSetManager.HEADSET_STATUS_BLUETOOTH,
                HeadSetManager.HEADSET_STATUS_NO, HeadSetManager.HEADSET_STATUS_BLUETOOTH, HeadSetManager.HEADSET_STATUS_NO), heard);
        headsets.unRegister(app);

        // With false and no wired headset, changeToHeadset routes through Bluetooth SCO in
        // communication mode with the speaker off.
        AudioOutputUtil.changeToHeadset(app, false);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());
        AudioOutputUtil.changeToSpeaker(app);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isBluetoothScoOn());
        assertTrue(audio.isSpeakerphoneOn());
        AudioOutputUtil.changeToReceiver(app);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        audio.setWiredHeadsetOn(true);
        // With a wired headset on, the one-argument changeToHeadset leaves SCO off.
        AudioOutputUtil.changeToHeadset(app);
        assertFalse(audio.isBluetoothScoOn());
        AudioOutputUtil.changeToNormal(app);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // idle(0) still runs the main looper once, so the receiver handles the broadcast before
        // the next step.
        ReactHost.idle(0);
    }

    @Test
    public void dateDifferencesTruncateTowardZero() {
        // Differences are whole units truncated toward zero: 1999 ms gives 1 second, or -1 when
        // reversed; 119 s gives 1 minute; 7199 s gives 1 hour.
        Date start = new Date(1_000_000);
        assertEquals(1, DateUtils.getTwoDateSecondCount(start, new Date(1_001_999)));
        assertEquals(-1, DateUtils.getTwoDateSecondCount(new Date(1_001_999), start));
        assertEquals(1, DateUtils.getTwoDateMinuteCount(start, new Date(1_000_000 + 119_000)));
        assertEquals(1, DateUtils.getTwoDateHourCount(start, new Date(1_000_000 + 7_199_000)));
        // Subtracting the default zone's offset at the epoch makes 1000 ms format as local
        // 00:00:01 on 1970-01-01.
        assertEquals("1970-01-01 00:00:01", DateUtils.getString(new Date(1000 - java.util.TimeZone.getDefault().getOffset(0)), "yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    public void fileRoundTrips() {
        String path = new File(app.getFilesDir(), "a/b/c.txt").getPath();
        // checkExists passing afterwards shows the missing directories a/b are created on write.
        FileUtils.setFileData(path, "第一行\nsecond");
        assertTrue(FileUtils.checkExists(path));
        // getFileData joins lines without separators, so the newline disappears.
        assertEquals("第一行second", FileUtils.getFileData(path));
        FileUtils.appendFileData(path, "\nthird");
        // Trace: the file is 第一行, second, then third from the string append; the list appends x
        // and y, each followed by CRLF. The lines are therefore 第一行, second, thirdx, y.
        FileUtils.appendFileData(path, List.of("x", "y"));
        assertEquals(List.of("second", "thirdx", "y"), FileUtils.getFileLine(path).subList(1, 4));
        // Writing a string replaces the whole content; the bytes read back are exactly abc.
        assertArrayEquals("abc".getBytes(), bytesAfter(path, "abc"));
        FileUtils.setFileData(path, List.of("p", "q"));
        // A list is written with CRLF after every item and replaces the earlier content.
        assertEquals("p\r\nq\r\n", new String(FileUtils.getFileBytes(path)));
        // each read gives its file descriptor back
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) FileUtils.getFileBytes(path);
        // Counts entries in /proc/self/fd: 50 reads must add fewer than 20 open descriptors, so
        // leaking one per read would fail.
        assertTrue(new File("/proc/self/fd").list().length < open + 20);
        FileUtils.deleteFile(path);
        assertFalse(FileUtils.checkExists(path));
        // Reading a missing file gives an empty string rather than an exception.
        assertEquals("", FileUtils.getFileData(path));
        // getFilePath gives the file's parent directory.
        assertEquals(new File(path).getParent(), FileUtils.getFilePath(path));
    }

    private static byte[] bytesAfter(String path, String data) {
        FileUtils.setFileData(path, data);
        return FileUtils.getFileBytes(path);
    }

    @Test
    public void socketMessageQueueAddsIteratesAndCleans() {
        SocketMessageQueue queue = SocketMessageQueue.getInstance();
        // Cleaned first, because the queue is a shared singleton that may hold items from
        // elsewhere.
        queue.clean();
        queue.addItem("a");
        queue.addItem("b");
        List<String> seen = new ArrayList<>();
        queue.foreach(seen::add);
        // foreach visits items in the order they were added.
        assertEquals(List.of("a", "b"), seen);
        queue.clean();
        queue.foreach(seen::add);
        // After clean, foreach visits nothing, so seen keeps its two entries.
        assertEquals(2, seen.size());
    }
}
