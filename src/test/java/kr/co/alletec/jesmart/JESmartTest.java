package kr.co.alletec.jesmart;

import static com.elmeno.ble.Badge.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmeno.ble.Badge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import kr.co.syterex.unireader.UniReader;
import kr.co.syterex.unireader.UniReaderInfoVO;

@RunWith(RobolectricTestRunner.class)
public class JESmartTest {
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private final List<Object> responses = new ArrayList<>();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final StringBuilder sent = new StringBuilder();
    private ShadowBluetoothSocket reader;

    private final OnJESmartResponseListener listener = new OnJESmartResponseListener() {
        public void onResponse(JESmartInfo info, Object response) { heard.add("response"); responses.add(response); }
        public void onFail(JESmartInfo info, int error) { heard.add("fail " + error); }
        public void onPairing(JESmartInfo info) { heard.add("pairing"); }
        public void onPaired(JESmartInfo info) { heard.add("paired"); }
        public void onConnecting(JESmartInfo info) { heard.add("connecting"); }
        public void onConnected(JESmartInfo info) { heard.add("connected"); }
        public void onDisConnect(JESmartInfo info) { heard.add("disconnect"); }
    };

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
    }

    private BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        shadowOf(device).setCreatedBond(true);
        return device;
    }

    /** Waits until the reader has been sent text, and takes it. */
    private String received(String text) throws Exception {
        InputStream sink = reader.getOutputStreamSink();
        for (int i = 0; i < 500 && sent.indexOf(text) < 0; i++) {
            while (sink.available() > 0) {
                sent.append((char) sink.read());
            }
            Thread.sleep(10);
        }
        int at = sent.indexOf(text);
        String before = at < 0 ? sent.toString() : sent.substring(0, at);
        sent.delete(0, at < 0 ? sent.length() : at + text.length());
        return before + (at < 0 ? "" : text);
    }

    private void readerSends(String event) throws Exception {
        reader.getInputStreamFeeder().write(event.getBytes("UTF-8"));
        reader.getInputStreamFeeder().flush();
    }

    private ShadowBluetoothSocket socketOf(UniReader uniReader) throws InterruptedException {
        Badge.idleUntil(() -> ReflectionHelpers.getField(uniReader, "mConnectedThread") != null);
        Object thread = ReflectionHelpers.getField(uniReader, "mConnectedThread");
        return shadowOf((BluetoothSocket) ReflectionHelpers.getField(thread, "mmSocket"));
    }

    private JESmart connected(BluetoothDevice device) throws Exception {
        JESmart jesmart = new JESmart(RuntimeEnvironment.getApplication());
        JESmartInfo info = new JESmartInfo();
        info.device = device;
        jesmart.openSession(info, listener);
        reader = socketOf(jesmart.mJeSpp);
        assertEquals("$$$AUTH_OK&&&", received("$$$AUTH_OK&&&"));
        Badge.idleUntil(() -> heard.contains("connected"));
        return jesmart;
    }

    @Test
    public void scanHandsOnEachReaderOnce() {
        final List<String> lastScan = new ArrayList<>();
        final int[] calls = {0};
        JESmart jesmart = new JESmart(RuntimeEnvironment.getApplication());
        jesmart.startScan(RuntimeEnvironment.getApplication(), list -> {
            calls[0]++;
            lastScan.clear();
            for (JESmartInfo info : list) {
                lastScan.add(info.NAME);
            }
            return true;
        });
        assertTrue(adapter.isDiscovering());
        String[] names = {"UR6001", "UR5999", "SP2100", "SP2099", "PHONE1", "UR6001"};
        for (int i = 0; i < names.length; i++) {
            found(device("00:11:22:33:44:" + (i == 5 ? "10" : "1" + i), names[i], BluetoothDevice.BOND_NONE));
        }
        assertEquals(Arrays.asList("UR6001", "SP2100"), lastScan);
        jesmart.stopScan(RuntimeEnvironment.getApplication());
        assertFalse(adapter.isDiscovering());
        found(device("00:11:22:33:44:20", "UR6002", BluetoothDevice.BOND_NONE));
        assertEquals(6, calls[0]);
    }

    private static void found(BluetoothDevice device) {
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    @Test
    public void unbondedReaderIsPairedThenConnected() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:55", "UR6001", BluetoothDevice.BOND_NONE);
        JESmart jesmart = new JESmart(RuntimeEnvironment.getApplication());
        JESmartInfo info = new JESmartInfo();
        info.device = device;
        jesmart.openSession(info, listener);
        idle();
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bonded.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        bonded.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        RuntimeEnvironment.getApplication().sendBroadcast(bonded);
        Badge.idleUntil(() -> heard.contains("connected"));
        assertEquals("[pairing, paired, connecting, connected]", heard.toString());
    }

    @Test
    public void readerEventsReachOnResponseAndAreAnswered() throws Exception {
        JESmart jesmart = connected(device("00:11:22:33:44:56", "UR6001", BluetoothDevice.BOND_BONDED));
        assertEquals("[connecting, connected]", heard.toString());

        readerSends("$$$EVT_SCAN 02020261212093000ABC123&&&");
        assertEquals("$$$OK&&&", received("$$$OK&&&"));
        readerSends("$$$INFO OK MODEL=UR6001 VER=1.2&&&");
        assertEquals("$$$OK&&&", received("$$$OK&&&"));
        readerSends("$$$GET_SCAN_LATE 00002A1|B2&&&");
        assertEquals("$$$OK&&&", received("$$$OK&&&"));
        readerSends("$$$EVT_SCAN 09920261212093000ABC123&&&");
        assertEquals("$$$NG&&&", received("$$$NG&&&"));
        Badge.idleUntil(() -> heard.contains("fail 1"));

        UniReaderInfoVO scan = (UniReaderInfoVO) responses.get(0);
        assertEquals("20261212093000", scan.getScanDate());
        assertEquals("ABC123", scan.getScanData());
        UniReaderInfoVO info = (UniReaderInfoVO) responses.get(1);
        assertEquals("{MODEL=UR6001, VER=1.2}", info.getInfo().toString());
        assertArrayEquals(new String[]{"A1", "B2"}, ((UniReaderInfoVO) responses.get(2)).getLateScanData());

        jesmart.closeSession();
        idle();
        assertEquals("disconnect", heard.get(heard.size() - 1));
    }

    @Test
    public void commandsAreWrittenAndRefusedArgumentsWriteNothing() throws Exception {
        UniReader uniReader = connected(device("00:11:22:33:44:57", "UR6001", BluetoothDevice.BOND_BONDED)).mJeSpp;
        assertEquals(UniReader.STATE_UNI_CONNECTED, uniReader.getState());
        uniReader.beep(5, 0, 0, 0);
        uniReader.beep(1, 2, 3, 100);
        assertEquals("$$$RUN_BEEP 123100&&&", received("&&&"));
        uniReader.vibrate(1000);
        uniReader.vibrate(500);
        assertEquals("$$$RUN_VIB 443500&&&", received("&&&"));
        uniReader.setDateSync("2026");
        uniReader.setDateSync("20261212");
        assertEquals("$$$SET_DATE 20261212&&&", received("&&&"));
        uniReader.setLcdMsg(10, 2, 0, "HI", 5);
        uniReader.setLcdMsg(1, 2, 0, "HI", 5);
        assertEquals("$$$MSG_TXT 102005HI&&&", received("&&&"));

        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int y = 0; y < 8; y++) {
            image.setPixel(0, y, Color.BLACK);
        }
        uniReader.setMsgImg(image, 1, 2, 0);
        assertEquals("$$$MSG_IMG 0201010100\u00ff\0\0\0\0\0\0\0&&&", received("&&&"));
        image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        uniReader.setMsgImg(image, 1, 2, 0);
        assertEquals("$$$MSG_IMG 0201010100\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u000f&&&",
                received("&&&"));
    }

    @Test
    @Config(shadows = Badge.EnableRefused.class)
    public void openSessionWaitsForBluetoothWithoutHoldingTheMainThread() {
        shadowOf(adapter).setEnabled(false);
        UniReader uniReader = new UniReader();
        uniReader.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        uniReader.openSession();
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertTrue(System.currentTimeMillis() - start < 2000);
        assertFalse(uniReader.isDeviceListDialog());
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(uniReader.isDeviceListDialog());
    }

    @Test
    public void deviceListDialogListsBondedReadersAndStatesAreNotifiedWithSound() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothDevice ur = device("00:11:22:33:44:58", "UR6001", BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(ur,
                device("00:11:22:33:44:59", "Headset", BluetoothDevice.BOND_BONDED))));
        Uri sound = Uri.parse("file:///sounds/connected.ogg");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, sound), new ShadowMediaPlayer.MediaInfo(100, 0));
        HashMap<Integer, Uri> sounds = new HashMap<>();
        sounds.put(UniReader.STATE_UNI_CONNECTED, sound);

        UniReader uniReader = new UniReader();
        uniReader.setContext(activity);
        uniReader.setNotification(true, "Reader", android.R.drawable.stat_sys_data_bluetooth);
        uniReader.setSoundOn(true, sounds);
        uniReader.openSession();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(uniReader.isDeviceListDialog());
        List<TextView> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        List<String> shown = new ArrayList<>();
        for (TextView text : texts) {
            shown.add(text.getText().toString());
        }
        assertTrue(shown.toString(), shown.contains("UR6001") && !shown.contains("Headset"));

        ((View) texts.get(shown.indexOf("UR6001")).getParent().getParent()).performClick();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Badge.idleUntil(() -> ReflectionHelpers.getField(uniReader, "mMediaPlayer") != null
                && shadowOf((MediaPlayer) ReflectionHelpers.getField(uniReader, "mMediaPlayer")).getState()
                == ShadowMediaPlayer.State.STARTED);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("UR6001 is connected...", shadowOf(notifications.get(0)).getContentText().toString());
        MediaPlayer player = ReflectionHelpers.getField(uniReader, "mMediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertFalse(uniReader.isDeviceListDialog());
    }

    private static void collect(View view, List<TextView> texts) {
        if (view instanceof TextView) {
            texts.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
