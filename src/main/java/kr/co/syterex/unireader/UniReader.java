/*
 * Runs a Bluetooth RFCOMM link to a remote reader device through one shared UniReader instance.
 * openSession waits for the adapter, then connects to the address saved in SharedPreferences or
 * shows a discovery dialog. connect runs an outgoing ConnectThread and a listening AcceptThread
 * side by side, and whichever gets a socket first hands it to connected. A ConnectedThread then
 * reads "$$$...&&&" frames, turns them into state codes or UniReaderInfoVO objects, and answers
 * some of them with OK/NG frames; each state change goes through sendState to the listener, an
 * optional notification and an optional sound. The thread fields, mState and device are shared by
 * caller, worker threads and dialog and are replaced under the UniReader lock.
 */
package kr.co.syterex.unireader;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

import kr.co.syterex.unireader.notification.UniReaderNotification;

import org.apache.http.util.ByteArrayBuffer;

public class UniReader
{
    /**
     * Values for the textMode argument of setLcdMsg and setLcdMsgEx, which drop any textMode above
     * 2.
     */
    public static final int MSG_TEXT_MODE_NONE = 0;
    public static final int MSG_TEXT_MODE_REVERSE = 1;
    public static final int MSG_TEXT_MODE_UNDERLINE = 2;

    /**
     * Values for the type argument of beep, oldBeep and beepWithVibrate; those methods drop any
     * type above 4.
     */
    public static final int BEEP_GOOD_READ = 0;
    public static final int BEEP_NG_READ = 1;
    public static final int BEEP_TRANS_COMPLETE = 2;
    public static final int BEEP_MODE_CHANGE= 3;
    public static final int BEEP_STAND_BY = 4;

    /**
     * Values for the tone argument of beep and beepWithVibrate, which drop any tone above 4.
     */
    public static final int BEEP_TONE_VERY_LOW = 0;
    public static final int BEEP_TONE_LOW = 1;
    public static final int BEEP_TONE_MIDDLE = 2;
    public static final int BEEP_TONE_HIGH = 3;
    public static final int BEEP_TONE_VERY_HIGH = 4;
    
    public static final int BEEP_VOL_OFF = 0;
    public static final int BEEP_VOL_HIGH = 1;
    public static final int BEEP_VOL_MIDDLE = 2;
    public static final int BEEP_VOL_LOW = 3;
    
    /**
     * Holds both the public STATE_UNI_* codes and the private STATE_* codes below, so getState can
     * return either kind; it is written through the synchronized setState.
     */
    private int mState;

    /**
     * Codes handed to the listener by sendState; the uniReaderNotification switch and the sound
     * map are also keyed by them.
     */
    public static final int STATE_UNI_PAIRING = 0;
    public static final int STATE_UNI_PAIRED = 1;
    public static final int STATE_UNI_CONNECTED = 2;
    public static final int STATE_UNI_CONNECTING = 3;
    public static final int STATE_UNI_DISCONNECT = 4;
    public static final int STATE_UNI_MEMORY_FULL = 5;
    public static final int STATE_UNI_LOW_BATTERY = 6;
    public static final int STATE_UNI_RECV_DATA = 7;
    public static final int STATE_UNI_RECV_DATA_FAIRED = 8;
    public static final int STATE_UNI_RECV_OK = 9;
    public static final int STATE_UNI_RECV_NG = 10;
    public static final int STATE_UNI_CONNECT_RESET = 11;

    /**
     * Single instance made by shared(); the ConnectThread timeout and ResetThread reach the object
     * through this field to restart the session.
     */
    private static UniReader uniReader = null;
    /**
     * Listener callbacks are posted here. stop() sets it to null, and from then on sendState
     * reaches no listener until openSession, connectEx or deviceListDialog creates a new Handler.
     */
    private Handler mHandler;
    /**
     * Both the client socket in ConnectThread and the server socket in AcceptThread use this UUID,
     * so both connection paths reach the same service.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final String NAME = "UniReader";

    /**
     * Target of the current attempt, set by connect and by AcceptThread. AcceptThread drops
     * sockets from any other address, and notification text uses this device's name.
     */
    private BluetoothDevice device;

    private static final int STATE_NONE = 0;       // we're doing nothing
    /**
     * STATE_LISTEN has the value 1, the same number as STATE_UNI_PAIRED, so a caller of getState
     * sees the two as one value.
     */
    private static final int STATE_LISTEN = 1;     // now listening for incoming connections
    private static final int STATE_CONNECTING = 3; // now initiating an outgoing connection, as STATE_UNI_CONNECTING
    private static final int STATE_CONNECTED = 2;  // now connected to a remote device, as STATE_UNI_CONNECTED

    private OnUniReaderResponseListener mListener;
    private Context mContext;
    
    /**
     * At most one of each worker is referenced at a time; every method that replaces one first
     * cancels the old one while holding the UniReader lock.
     */
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private ResetThread mResetThread;
    private final BluetoothAdapter mAdapter;

    /**
     * Non-null while the device list dialog is shown; the dialog's dismiss listener sets it back
     * to null.
     */
    private Dialog dialog;
    /**
     * True while openRun is still waiting for the adapter; closeSession clears it.
     */
    private boolean isLoop;
    /**
     * Number of one-second waits openRun has made. It lives in a field because each wait is a
     * separate post, not a loop.
     */
    private int nOpenWait;
    
    /**
     * Reset to 0 by the constructor and by connected; start goes on only while this is not above
     * MAX_RETRY_CONNECTTING.
     */
    private int nConnetingCount;
    private final int MAX_RETRY_CONNECTTING = 0;
    /**
     * Milliseconds ConnectThread waits for connect() before delayRun resets the adapter.
     */
    private final int MAX_CONNECTTING_TIME = 8000;
    
    private boolean isNotification;
    private int mNotificationSmallIcon;
    private Bitmap mNotificationLargeIcon;
    private String mNotificationTitle;
    
    /**
     * Used only to decode incoming frames in paserWithEvent. Outgoing commands use the platform
     * default charset, or EUC-KR for LCD text.
     */
    private String mCharsetName="utf-8";
    
    private boolean isSoundON;
    private MediaPlayer mMediaPlayer;
    /**
     * Maps a STATE_UNI_* code to the sound played when sendState reports that code.
     */
    private HashMap<Integer, Uri> mSoundCache;
    
    /**
     * Handler() binds to the Looper of the constructing thread, so listener callbacks run on that
     * thread; it must be a thread that has a Looper, such as the main thread.
     */
    public UniReader()
    {
        device = null;
        mHandler = null;
        mListener = null;
        mContext = null;
        dialog = null;
        mMediaPlayer =null;
        isLoop = false;
        
        nConnetingCount = 0;
        isNotification = false;
        mNotificationSmallIcon = 0;
        mNotificationLargeIcon = null;
        mNotificationTitle = NAME;
        isSoundON = false;
        mSoundCache = null;
        
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_UNI_PAIRING;

        mHandler = new Handler();

        nConnetingCount = 0;
    }
    
    /**
     * Creates the instance on the first call. Every call replaces the stored context, so later
     * preference, dialog, receiver and notification calls use the most recent one.
     */
    public static UniReader shared(Context context)
    {
        if (uniReader == null) {
            uniReader = new UniReader();
        }
        uniReader.mContext = context;
        return uniReader;
    }

    public void setContext(Context context) {
        mContext = context;
    }
    
    /**
     * Changes only how incoming frames are decoded. With an unsupported name, decoding fails and
     * the result stays empty, so no frame matches "&&&"; the data then reaches the listener
     * through sendNoCmd as raw text after the quiet period.
     */
    public void setCharset(String charset) {
    	mCharsetName = charset;
    }
    
    /**
     * Reuses one MediaPlayer. reset() makes it ready for a new source after an earlier sound, and
     * prepare() blocks the calling thread, which may be a worker thread when sendState runs there.
     * Only IOException is caught.
     */
    private void playMusic(Uri mediaFileUri) {
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            }
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(mContext, mediaFileUri);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mMediaPlayer.stop();
                }
            });                  
        } 
        catch (IOException e) {
            Log.v("SimplePlayer", e.getMessage());
        }
    }
    
    /**
     * When a different map is passed, the earlier map object itself is emptied by clear(), so a
     * caller that still holds it sees it empty.
     */
    public void setSoundOn(boolean isPlay, HashMap<Integer, Uri> videoUri) {
        isSoundON = isPlay;
        if (mSoundCache != null && mSoundCache != videoUri) {
            mSoundCache.clear();
        }
        mSoundCache = videoUri;
    }
    
    public boolean isNotification() {
        return isNotification;
    }
    
    /**
     * Turning notifications off here also cancels the one already shown; the three-argument
     * overload below only stores the settings and clears the large icon.
     */
    public void setNotification(boolean isNotification, String title, int smallIcon, Bitmap largeIcon) {
        this.isNotification = isNotification;
        this.mNotificationSmallIcon = smallIcon;
        this.mNotificationLargeIcon = largeIcon;
        this.mNotificationTitle = title;
        if (isNotification==false) removeNotification();
    }
    
    public void setNotification(boolean isNotification, String title, int smallIcon) {
        this.isNotification = isNotification;
        this.mNotificationSmallIcon = smallIcon;
        this.mNotificationLargeIcon = null;
        this.mNotificationTitle = title;
    }
    
    /**
     * Cancels with the context given, not the stored one; any exception is swallowed.
     */
    public void removeNotification(Context context) {
        try {
            UniReaderNotification.cancelNotification(context);
        } catch(Exception e) {}
    }

    /**
     * Looks up a public no-argument createBond method on btClass and invokes it on device. A
     * lookup or invocation failure is logged and gives false. Bonding completes later, and its
     * result arrives as ACTION_BOND_STATE_CHANGED broadcasts, which the bond receivers handle.
     */
    public static boolean createBond(Class<?> btClass, BluetoothDevice device) {         
        boolean returnValue = false;         
  
        try {             
            Method createBondMethod = btClass.getMethod("createBond");         
            try {                 
                returnValue = (Boolean) createBondMethod.invoke(device);             
            } catch (IllegalArgumentException e) {                 
                e.printStackTrace();             
            } catch (IllegalAccessException e) {                 
                e.printStackTrace();             
            } catch (InvocationTargetException e) {                 
                e.printStackTrace();             
            }         
        } catch (SecurityException e) {             
            e.printStackTrace();        
        } catch (NoSuchMethodException e) {             
            e.printStackTrace();         
        }         
        return returnValue;     
    } 

    /**
     * Same reflective pattern as createBond for a removeBond method; returns false when the lookup
     * or the call throws.
     */
    public static boolean removeBond(Class<?> btClass, BluetoothDevice device) {         
        boolean returnValue = false;         
  
        try {             
            Method removeBondMethod = btClass.getMethod("removeBond");         
            try {                 
                returnValue = (Boolean) removeBondMethod.invoke(device);             
            } catch (IllegalArgumentException e) {                 
                e.printStackTrace();             
            } catch (IllegalAccessException e) {                 
                e.printStackTrace();             
            } catch (InvocationTargetException e) {                 
                e.printStackTrace();             
            }         
        } catch (SecurityException e) {             
            e.printStackTrace();        
        } catch (NoSuchMethodException e) {             
            e.printStackTrace();         
        }         
        return returnValue;     
    }
    
    /**
     * Looks up setPin(String, byte[]) and passes the PIN encoded with the platform default
     * charset; returns false when reflection throws.
     */
    public static boolean setPin(Class<?> btClass, String deviceAddress, String pin) {         
        boolean returnValue = false;         
  
        try {             
            Method setPinMethod = btClass.getMethod("setPin",new Class[]{String.class,byte[].class});         
            try {                 
                returnValue = (Boolean) setPinMethod.invoke(btClass, deviceAddress, pin.getBytes());             
            } 
            catch (IllegalArgumentException e) {                 
                e.printStackTrace();             
            } 
            catch (IllegalAccessException e) {                 
                e.printStackTrace();             
            } 
            catch (InvocationTargetException e) {                 
                e.printStackTrace();             
            }         
        } 
        catch (SecurityException e) {             
             e.printStackTrace();        
        } 
        catch (NoSuchMethodException e) {             
             e.printStackTrace();         
        }         
        return returnValue;     
    }
	
    public void setListener(OnUniReaderResponseListener listener) {
        mListener = listener;
    }

    /**
     * commit() writes synchronously on the calling thread, which is a worker thread when called
     * from AcceptThread or ConnectThread. Any exception gives false.
     */
    private boolean saveConnetDevice(String address) {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
            if (prefs == null) return false;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("DEVICE_ADDRESS", address);
            editor.commit();
        } 
        catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns an empty string when no address was ever saved.
     */
    private String getConnetDevice() {
        SharedPreferences prefs = mContext.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        if (prefs == null) return "";
        return prefs.getString("DEVICE_ADDRESS", "");
    }

    /**
     * Searches only bonded devices and compares trimmed addresses. It returns null when none are
     * bonded or none match, which makes openRun show the device list instead of connecting.
     */
    public BluetoothDevice getConnetedDevice() {
        String address = getConnetDevice();
        Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
        if (devices != null && devices.size() > 0) {
            Iterator<BluetoothDevice> it = devices.iterator();
            while (it.hasNext()) {
                BluetoothDevice device = it.next();
                if (address.trim().equals(device.getAddress().trim())) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * enable() returns before the adapter is on; openRun polls isEnabled for that reason.
     */
    public void bluetoothEnable() {
        if (mAdapter.isEnabled() == false) {
            mAdapter.enable();
        }
    }

    public void bluetoothDisable() {
        if (mAdapter.isEnabled()) {
            mAdapter.disable();
        }
    }

    private synchronized void setState(int state) {
        mState = state;
    }
    
    public synchronized int getState() {
        return mState;
    }

    /**
     * The first check runs 500 ms later on mHandler. The adapter is switched on here, but openRun
     * decides whether it came up.
     */
    public void openSession() {
        setState(STATE_UNI_PAIRING);
        isLoop = true;
        nOpenWait = 0;
        bluetoothEnable();
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.postDelayed(openRun, 500);
    }    

    /**
     * Polls the adapter without blocking the thread. Each run either reposts itself one second
     * later or goes on to connect. Example: the adapter never turns on, so runs at 0.5 s, 1.5 s
     * and so on raise the count to 1, 2 and so on; the tenth run, about 9.5 s in, reaches 10 and
     * reports DISCONNECT.
     */
    Runnable openRun = new Runnable() {
        @Override
        public void run() {
            int nCount = nOpenWait;
            try {
                while (isLoop) {
                    if (mAdapter.isEnabled()) {
                        break;
                    }
                    if (++nCount >= 10) {
                        break;
                    }
                    // looks again in a second, without holding the main thread
                    nOpenWait = nCount;
                    mHandler.postDelayed(this, 1000);
                    return;
                }
            } 
            catch (Exception e) {
                return;
            }
            // Reached when the adapter is on, when the wait limit is hit, or when isLoop was
            // already false.
            isLoop = false;
            if (nCount<10) {
                // A previously saved and still bonded device is reconnected directly; otherwise
                // the user picks one in the dialog.
                BluetoothDevice device = getConnetedDevice();
                if (device==null) {
                    deviceListDialog();
                }
                else {
                    connect(device);
                }
            }
            else {
                sendState(UniReader.STATE_UNI_DISCONNECT, null);
            }
            try {
                // Clears any further copy of openRun still queued, so the connect above happens
                // only once.
                mHandler.removeCallbacks(openRun);
            } 
            catch (Exception e) {
            }
        }
    };
    
    /**
     * DISCONNECT is sent before stop(), because stop() sets mHandler to null and sendState would
     * then reach no listener.
     */
    public void closeSession() {
        sendState(UniReader.STATE_UNI_DISCONNECT, null);
        isLoop = false;
        try {
            if (mHandler != null) {
                mHandler.removeCallbacks(openRun);
            }
        } 
        catch (Exception e) {
        }
        // Cancels all four workers and resets mState to STATE_UNI_PAIRING.
        stop();
        try {
        	if (dialog != null) {
                dialog.dismiss();
                dialog = null;
        	}
        } 
        catch (Exception e) {
        }
        removeNotification();
        System.gc();
    }    

    /**
     * The listener call is wrapped and posted to mHandler, so it runs later on the handler's
     * thread. Notification and sound run at once on the calling thread, which can be any worker
     * thread. With mHandler null only the listener is skipped.
     */
    private synchronized void sendState(int state, Object data) {
        UniReaderResponseListenerWrapper listenerWrapper = 
                new UniReaderResponseListenerWrapper(state, data, mListener);
        if (mHandler != null) {
            mHandler.post(listenerWrapper);
        }
        uniReaderNotification(state);        
        uniReaderSound(state);        
    }
    
    private void removeNotification() {        
        try {
            UniReaderNotification.cancelNotification(mContext);
        }
        catch (Exception e) {
            Log.d(NAME, "ex:"+e.getMessage());
        }
    }
    
    /**
     * States with no entry in mSoundCache play nothing.
     */
    private void uniReaderSound(int state) {
        if (isSoundON==false) return;
        Uri videoUri = mSoundCache.get(state);
        if (videoUri == null) return;
        playMusic(videoUri);
    }
    
    /**
     * Plays any Uri when sound is on, apart from the state-to-sound map.
     */
    public void uniReaderSound(Uri videoUri) {
        if (isSoundON==false) return;
        playMusic(videoUri);
    }
    
    /**
     * Only the six states in the switch produce a notification; data, OK/NG, battery and memory
     * states show none. The text uses the target device's name, or NAME when no device has been
     * set.
     */
    private void uniReaderNotification(int state) {
        if (isNotification == false) return;
        String name = NAME;
        if (device!=null) {
            name = device.getName();
        }
        switch (state) {
            case UniReader.STATE_UNI_PAIRING: {
                UniReaderNotification.sendNotification(mContext, 
                  mNotificationSmallIcon, mNotificationLargeIcon, mNotificationTitle, name + " is pairing...", null);
                break;
            }
            case UniReader.STATE_UNI_PAIRED: {
                UniReaderNotification.sendNotification(mContext, 
                  mNotificationSmallIcon, mNotificationLargeIcon, mNotificationTitle, name + " is paired...", null);
                break;
            }
            case UniReader.STATE_UNI_CONNECTED: {
                UniReaderNotification.sendNotification(mContext, 
                  mNotificationSmallIcon, mNotificationLargeIcon, mNotificationTitle, name + " is connected...", null);
                break;
            }
            case UniReader.STATE_UNI_CONNECTING: {
                UniReaderNotification.sendNotification(mContext, 
                  mNotificationSmallIcon, mNotificationLargeIcon, mNotificationTitle, name + " is connecting...", null);
                break;
            }
            case UniReader.STATE_UNI_DISCONNECT: {
                UniReaderNotification.sendNotification(mContext, 
                  mNotificationSmallIcon, mNotificationLargeIcon, mNotificationTitle, name + " is not connected...", null);
                break;
            }
            case UniReader.STATE_UNI_CONNECT_RESET: {
                UniReaderNotification.sendNotification(mContext, 
                  mNotificationSmallIcon, mNotificationLargeIcon, mNotificationTitle, name + " is connection reset...", null);
                break;
            }
        }
    }
    
    /**
     * Reached from the ConnectThread timeout three seconds after Bluetooth was switched off. It
     * tears down every worker; then, when allowed, it marks STATE_LISTEN and starts ResetThread,
     * which calls openSession to switch Bluetooth back on and reconnect.
     */
    private synchronized void start() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        
        if (mResetThread != null) {
            mResetThread.cancel();
            mResetThread = null;
        }

        // With MAX_RETRY_CONNECTTING at 0, a count of 1 or more stops the restart here, leaving
        // all workers stopped.
        if (nConnetingCount>MAX_RETRY_CONNECTTING) return;
        setState(STATE_LISTEN);
        if (mResetThread == null) {
            mResetThread = new ResetThread();
            mResetThread.start();
        }
    }

    /**
     * Devices whose names fail isUniReader are ignored with no state reported. device is set
     * before AcceptThread starts, because AcceptThread compares incoming sockets against it.
     */
    private synchronized void connect(BluetoothDevice device) {
        if (isUniReader(device.getName())==false) return;
        this.device = device;
        if (mState ==  STATE_CONNECTING) {
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
        }
        
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        
        if (mResetThread != null) {
            mResetThread.cancel();
            mResetThread = null;
        }
        
        // The outgoing attempt and the listener run together; the first to get a socket cancels
        // the outgoing attempt and calls connected.
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        
        mAcceptThread = new AcceptThread();
        mAcceptThread.start();
        
        setState(STATE_CONNECTING);
    }

    /**
     * Ends the outgoing attempt and any older session, then starts reading. mAcceptThread is left
     * running, so a later incoming socket from the same device replaces this session through
     * another call here.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) 
    {        
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        
        if (mResetThread != null) {
            mResetThread.cancel();
            mResetThread = null;
        }

        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        setState(STATE_CONNECTED);
        nConnetingCount = 0;
    }

    /**
     * Setting mHandler to null here silences listener callbacks until a method that recreates it
     * is called.
     */
    private synchronized void stop() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
                
        if (mResetThread != null) {
            mResetThread.cancel();
            mResetThread = null;
        }

        mHandler = null;
        setState(STATE_UNI_PAIRING);
    }
    
    /**
     * The lock is held only to read the reference, so a slow stream write never blocks connect,
     * connected or stop. With no session the bytes are dropped without notice.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (mConnectedThread == null) return;
            r = mConnectedThread;
        }
        r.write(out);
        Log.d("UniLinker", "==write==");
    }    

    /**
     * False when no ConnectedThread exists; otherwise the worker's own flag, which turns false
     * once its socket is cancelled.
     */
    public boolean isConnected() {
        ConnectedThread r;
        synchronized (this) {
            if (mConnectedThread == null) return false;
            r = mConnectedThread;
        }
        return r.isConnected();
    }

    /**
     * Exact, case-sensitive match against eight two-letter codes. For example "KR" gives "Korean",
     * while "kr", an unknown code or anything shorter than two characters gives an empty string.
     */
    public String getLanguageName(String code) {
        String name = "";
        if (code==null || code.length() < 2) return name;
        if (code.equals("EN")) {
            name = "English";
        }
        else if (code.equals("KR"))  {
            name = "Korean";
        }
        else if (code.equals("JP"))  {
            name = "Japanish";
        }
        else if (code.equals("FR"))  {
            name = "Franch";
        }
        else if (code.equals("CN"))  {
            name = "Chinish";
        }
        else if (code.equals("SE"))  {
            name = "Swedish";
        }
        else if (code.equals("PT"))  {
            name = "Portugal";
        }
        else if (code.equals("DK"))  {
            name = "Denmark";
        }
        return name;
    }

    /**
     * Inverse of getLanguageName. The name must match the spelling used there exactly, and
     * anything else gives an empty string.
     */
    public String getLanguageCode(String name) {
        String code = "";
        if (name==null || name.length() <= 0) return code;
        if (name.equals("English")) {
            code = "EN";
        }
        else if (name.equals("Korean"))  {
            code = "KR";
        }
        else if (name.equals("Japanish"))  {
            code = "JP";
        }
        else if (name.equals("Franch"))  {
            code = "FR";
        }
        else if (name.equals("Chinish"))  {
            code = "CN";
        }
        else if (name.equals("Swedish"))  {
            code = "SE";
        }
        else if (name.equals("Portugal"))  {
            code = "PT";
        }
        else if (name.equals("Denmark"))  {
            code = "DK";
        }
        return code;
    }
    
    /**
     * UniReader의 단말기 정보를 요청 한다.
     */
    public void getInfo() {
        // Each command below is framed as "$$$" + text + "&&&", encoded with the platform default
        // charset, and sent through write, which drops it when no session is open.
        String cmd = "$$$INFO?&&&";
        write(cmd.getBytes());
    }
    
    /**
     * UniReader의 전체스켄을 요청 한다.
     */
    public void getScanAll() {
        String cmd = "$$$GET_SCAN_ALL&&&";
        write(cmd.getBytes());
    }
    
    /**
     * UniReader의 최신 스켄정보를 요청 한다.
     */
    public void getScanLate() {
        String cmd = "$$$GET_SCAN_LATE&&&";
        write(cmd.getBytes());
    }
    
    /**
     * UniReader에 인증 OK 응답을 전송 한다.
     */
    public void resAuthOK() {
        String cmd = "$$$AUTH_OK&&&";
        write(cmd.getBytes());
    }

    /**
     * UniReader에 OK 응답을 전송 한다.
     */
    public void resOK() {
        String cmd = "$$$OK&&&";
        write(cmd.getBytes());
    }

    /**
     * UniReader에 NG 응답을 전송 한다.
     */
    public void resNG() {
        String cmd = "$$$NG&&&";
        write(cmd.getBytes());
    }
    
    /**
     * UniReader의 버저모드를 설정 한다.
     * @param idx 버저모드(0~3)
     */
    public void setBeep(int idx) {
        // Example: setBeep(2) sends "$$$SET_BEEP 2&&&"; an idx above 3 sends nothing.
        if (idx > 3) return;
        String cmd = "$$$SET_BEEP "+idx+"&&&";
        write(cmd.getBytes());
    }
    
    /**
     * UniReader의 진동모드를 설정 한다.
     * @param isOn true:ON false:OFF
     */
    public void setVib(boolean isOn) {
        // true sends "$$$SET_VIB 1&&&", false sends "$$$SET_VIB 0&&&".
        String cmd = "$$$SET_VIB "+(isOn==true?1:0)+"&&&";
        write(cmd.getBytes());
    }
    
    /**
     * UniReader의 메모리를 초기화 한다.
     */
    public void setMemoryErase() {
        String cmd = "$$$SET_ERASE&&&";
        write(cmd.getBytes());
    }
        
    /**
     * UniReader의 날짜를 설정한다.
     * @param date 8자리 날짜
     */
    public void setDateSync(String date) {
        // Only the length is checked; the eight characters go out unchanged.
        if (date==null || date.length() != 8) return;
        String cmd = "$$$SET_DATE "+date+"&&&";
        write(cmd.getBytes());
    }
    
    /**
     * UniReader의 시간을 설정한다.
     * @param time 6자리 시간
     */
    public void setTimeSync(String time) {
        // Only the length is checked; the six characters go out unchanged.
        if (time==null || time.length() != 6) return;
        String cmd = "$$$SET_TIME "+time+"&&&";
        write(cmd.getBytes());
    }
    
    /**
     * UniReader의 설정을 기본값으로 변경한다.
     */
    public void setDefaultConfig() {
        String cmd = "$$$SET_READER&&&";
        write(cmd.getBytes());
    }
    
    /**
     * UniReader의 스켄엔진타입을 기본값으로 변경한다.
     */
    public void setEngineSetting() {
        String cmd = "$$$SET_ENGINE&&&";
        write(cmd.getBytes());
    }
    
    /**
     * UniReader prefix (6자리)
     */
    public void setPrefix(String prefix) {
        // Any six characters are accepted and sent after "SET_PRE ".
        if (prefix==null || prefix.length() != 6) return;
        String cmd = "$$$SET_PRE "+prefix+"&&&";
        write(cmd.getBytes());
    }

    /**
     * UniReader suffix (6자리)
     */
    public void setSuffix(String prefix) {
        // The parameter carries the suffix text despite its name; it is sent after "SET_SUR ".
        if (prefix==null || prefix.length() != 6) return;
        String cmd = "$$$SET_SUR "+prefix+"&&&";
        write(cmd.getBytes());
    }
    
    /**
     * UniReader의 자동전원차단시간 값을 변경
     * @param data 대기시간
     */
    public void setPowerOff(String data) {
        if (data==null || data.length() <= 0) return;
        // The string must parse as an int or NumberFormatException reaches the caller. Example:
        // "5" is sent as "$$$SET_PWROFF 05&&&", while "120" keeps its three digits.
        String cmd = String.format("$$$SET_PWROFF %02d&&&", Integer.parseInt(data));
        write(cmd.getBytes());
    }
    
    /**
     * UniReader의 자동 LCD Off시간 값을 변경
     * @param data 대기시간
     */
    public void setLcdOff(String data) {
        if (data==null || data.length() <= 0) return;
        // Same formatting as setPowerOff: "7" becomes "$$$SET_LCDOFF 07&&&".
        String cmd = String.format("$$$SET_LCDOFF %02d&&&", Integer.parseInt(data));
        write(cmd.getBytes());
    }
    
    /**
     * UniReader의 LCD 밝기 값을 변경
     */
    public void setLcdBrt(String data) {
        if (data==null || data.length() <= 0) return;
        // Unlike the two methods above, the value is sent as given, with no parsing or padding.
        String cmd = "$$$SET_LCDBRT "+data+"&&&";
        write(cmd.getBytes());
    }
    
    /**
     * UniReader의 언어를 설정한다.
     * @param language
     *   EN:English KR:Korean JP:Japnese FR:Franch CN:Chinish
     *   SE:Swedish PT:Portuguese DK:Denmark
     */
    public void setLanguage(String language) {
        // Any two characters pass; getLanguageCode gives values in this form.
        if (language==null || language.length() != 2) return;
        String cmd = "$$$SET_LNG "+language+"&&&";
        write(cmd.getBytes());
    }
    
    /**
     * UniReader에 SET_TRLNG 명령(2자리 언어코드)을 전송한다.
     */
    public void setTRLanguage(String language) {
        if (language==null || language.length() != 2) return;
        String cmd = "$$$SET_TRLNG "+language+"&&&";
        write(cmd.getBytes());
    }
    
    /**
     * UniReader의 트리거키 설정동작값을 변경한다.
     * @param data 트리거 설정값(1자리)
     */
    public void setTrigger(String data) {
        // Exactly one character is accepted.
        if (data==null || data.length() != 1) return;
        String cmd = "$$$SET_TRG "+data+"&&&";
        write(cmd.getBytes());
    }
    
    /**
     * UniReader LCD 메시지 출력제어
     * @param errNum 번호(0~9)
     * @param Line 출력 라인번호(0~16)
     * @param textMode 표시모드(0~2)
     * @param data 출력할 문자열
     * @param errInterval 표시 시간(0~99)
     */
    public void setLcdMsg(int errNum, int Line, int textMode, String data, int errInterval) {
        // data must not be null, since its length is read before any use.
        if (textMode > 2) return;
        if (errInterval >= 100) return;
        if (errNum >= 10) return;
        if (Line > 16) return;
        if (data.length()<=0) return;
        
        byte[] dataBytes = null;
        try {
            // The message text is encoded as EUC-KR while the header stays in the default charset,
            // so the frame mixes the two encodings.
            dataBytes = data.getBytes("euc-kr");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        String cmd = String.format("$$$MSG_TXT %d%02d%d%02d", errNum, Line, textMode, errInterval);
        // Sized to exactly header + text + the three-byte terminator.
        ByteArrayBuffer commandBuffer = new ByteArrayBuffer(cmd.getBytes().length +dataBytes.length + 3);
        commandBuffer.append(cmd.getBytes(), 0, cmd.getBytes().length);
        commandBuffer.append(dataBytes, 0, dataBytes.length);        
        commandBuffer.append("&&&".getBytes(), 0, 3);
        write(commandBuffer.toByteArray());
    }
    
    /**
     * UniReader LCD 메시지 출력제어
     * @param errNum 번호(0~9)
     * @param Line 출력 라인번호(0~16)
     * @param data 출력할 문자열
     */
    public void setOldLcdMsg(int errNum, int Line, boolean isSmall, String data) {
        // Older frame layout with a one-digit small-text flag in place of mode and interval.
        // Example: (1, 3, true, "A") gives "$$$MSG_TXT 1031A&&&".
        if (errNum >= 10) return;
        if (Line > 16) return;
        if (data.length()<=0) return;
        
        byte[] dataBytes = null;
        try {
            dataBytes = data.getBytes("euc-kr");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        String cmd = String.format("$$$MSG_TXT %d%02d%d", errNum, Line, (isSmall==true?1:0));
        ByteArrayBuffer commandBuffer = new ByteArrayBuffer(cmd.getBytes().length +dataBytes.length + 3);
        commandBuffer.append(cmd.getBytes(), 0, cmd.getBytes().length);
        commandBuffer.append(dataBytes, 0, dataBytes.length);        
        commandBuffer.append("&&&".getBytes(), 0, 3);
        write(commandBuffer.toByteArray());
    }

    
    /**
     * UniReader LCD 영역메시지 출력제어
     * @param errNum 번호(1~2)
     * @param textMode 표시모드(0~2)
     * @param Line 출력 라인번호(0~14)
     * @param data 출력할 문자열(1~8자)
     */
    public void setLcdMsgEx(int errNum, int Line, int textMode, String data, int errInterval) {
        // Only area numbers 1 and 2 are accepted. The eight-character limit counts chars, so the
        // EUC-KR text can be longer in bytes, such as up to 16 bytes for Hangul.
        if (textMode > 2) return;
        if (errInterval >= 100) return;
        if (errNum < 0x01 || errNum > 0x02) return;
        if (Line > 14) return;
        if (data.length()<=0) return;
        if (data.length()>8) return;
               
        byte[] dataBytes = null;
        try {
            dataBytes = data.getBytes("euc-kr");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        String cmd = String.format("$$$MSG_GZ_TXT %d%02d%d%02d", errNum, Line, textMode, errInterval);
        ByteArrayBuffer commandBuffer = new ByteArrayBuffer(cmd.getBytes().length +dataBytes.length + 3);
        commandBuffer.append(cmd.getBytes(), 0, cmd.getBytes().length);
        commandBuffer.append(dataBytes, 0, dataBytes.length);        
        commandBuffer.append("&&&".getBytes(), 0, 3);
        write(commandBuffer.toByteArray());
    }
    
    
    /**
     * UniReader의 스켄을 요청 한다.
     */
    public void getScan() {
        String cmd = "$$$GET_SCAN&&&";
        write(cmd.getBytes());
    }    

    /**
     * UniReader의 부저를 동작 시킨다.
     * @param type 버저동작타입(성공/실패/완료/모드변환/대기상태)
     * @param tone 버저톤(0:매우낮은톤/1:낮은톤/2:중간톤/3:높은톤/4:매우높은톤)
     * @param loop 0~3
     * @param length 동작길이(0~999)
     */
    public void beep(int type, int tone, int loop, int length) {
        // Example: beep(BEEP_GOOD_READ, BEEP_TONE_HIGH, 2, 50) sends "$$$RUN_BEEP 032050&&&", with
        // the length padded to three digits.
        if (type > 4) return;
        if (tone > 4) return;
        if (length >= 1000) return;
        if (loop >3) return;
        String cmd = String.format("$$$RUN_BEEP %d%d%d%03d&&&", type, tone, loop, length);
        write(cmd.getBytes());
    }
    
    /**
     * UniReader의 부저를 동작 시킨다.
     * @param type 버저동작타입(성공/실패/완료/모드변환/대기상태)
     */
    public void oldBeep(int type) {
        if (type > 4) return;
        // Single-digit layout: oldBeep(BEEP_NG_READ) sends "$$$RUN_BEEP 1&&&".
        String cmd = String.format("$$$RUN_BEEP %d&&&", type);
        write(cmd.getBytes());
    }
    
    /**
     * UniReader의 진동을동작 시킨다.
     * @param period 진동(0~999)
     */
    public void vibrate(int period) {
        if (period >= 1000) return;
        // The first three digits are fixed at 4, 4 and 3; only the period varies. Example:
        // vibrate(200) sends "$$$RUN_VIB 443200&&&".
        String cmd = String.format("$$$RUN_VIB %d%d%d%03d&&&", 4, 4, 3, period);
        write(cmd.getBytes());
    }
    
    /**
     * UniReader의 부저/진동을동작 시킨다.
     * @param type 버저동작타입(성공/실패/완료/모드변환/대기상태)
     * @param tone 버저톤(0:매우낮은톤/1:낮은톤/2:중간톤/3:높은톤/4:매우높은톤)
     * @param loop 0~3
     * @param length 동작길이(0~999)
     */
    public void beepWithVibrate(int type, int tone, int loop, int length) {
        if (type > 4) return;
        if (tone > 4) return;
        if (length >= 1000) return;
        if (loop >3) return;
        // Same argument layout as beep, sent under the RUN_VIB_BEEP command.
        String cmd = String.format("$$$RUN_VIB_BEEP %d%d%d%03d&&&", type, tone, loop, length);
        write(cmd.getBytes());
    }
    
    /**
     * UniReader의 시리얼번호 정보를 요청 한다.
     */
    public void getInfoSerial() {
        String cmd = "$$$INFO_SERIAL?&&&";
        write(cmd.getBytes());
    }
    
    /**
    * UniReader 메세지 이미지 송신
    * @param bmp 이미지
    * @param row 이미지표시 행위치
    * @param col 이미지표시 열위치
    * @param invert 이미지 표시모드 (0:이미지 일반표시[No Suffix] 1:이미지 반전표시[Suffix] 2:이미지 밑줄표시[Suffix])
    */
    public void setMsgImg(Bitmap bmp, int row, int col, int invert) { 
        if (bmp==null) return;
        // Integer division, so sizes that are not multiples of 8 round down: a 20-pixel width
        // gives 2.
        int colBounds = bmp.getWidth()/8;
        int rowBounds = bmp.getHeight()/8;
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // Only an image with both sides zero is refused here.
        if (width == 0 && height==0) return;
        
        String suffix = String.format("%02d", col);
        String prefix = String.format("%02d", row);
        String bound1 = String.format("%02d", colBounds);
        String bound2 = String.format("%02d", rowBounds);
        String invertFlag = String.format("%02d", invert);
        
        int length = width*height;
        int[] source = new int[length];
        bmp.getPixels(source, 0, width, 0, 0, width, height);
        // One bit per pixel, rounded up to whole bytes. A 16x8 image has 128 pixels and gives 16
        // bytes.
        byte[] temp = new byte[(length+7)/8];
        
        // pack pixels column by column, one bit per pixel, set where the low byte is 0
        int loc=0;
        int bit=0;
        for (int w=0; w<width; w++) {
            for (int h=0; h<height; h++) {
                // The mask keeps the lowest 8 bits of the ARGB int, the blue channel. Pixels are
                // walked column by column, top to bottom, filling each byte from bit 0 upward, so
                // in an 8-pixel-high image each byte is one column with the top pixel in bit 0.
                int value = source[w+h*width]&0x00ff;
                if (bit==0) temp[loc]=0;
                if (value==0) {
                    temp[loc] |= ((1<<bit) & 0xff);
                } 
                else {
                    temp[loc] |= (0<<bit);
                }
                bit++;
                if (bit>=8) {
                    loc++;
                    bit=0;
                }
            }
        }
        // Header order is column, row, height/8, width/8, mode, each as two digits after the
        // 11-character "$$$MSG_IMG ". That makes the 21 bytes copied below, which holds only while
        // every field fits in two digits.
        String cmd ="$$$MSG_IMG "+suffix+prefix+bound2+bound1+invertFlag;
        byte[] data = new byte[temp.length + 21 + 3];
        System.arraycopy(cmd.getBytes(), 0, data, 0, 21);
        System.arraycopy(temp, 0, data, 21, temp.length);
        System.arraycopy("&&&".getBytes(), 0, data, 21+temp.length, 3);
        write(data);
    }
    
    /**
     * The name must start with "SP" or "UR" followed by four digits reaching a threshold: "SP2100"
     * and "UR6000" pass, "UR5999" fails. A null name, one shorter than six characters or one with
     * non-digits throws inside the try and gives false.
     */
    private boolean isUniReader(String name)
    {
        try
        {
            String value = name.substring(0,2);
            if (value.equals("SP")) {
                if (Integer.parseInt(name.substring(2, 6)) >= 2100) return true;
            } else if (value.equals("UR")) {
                if (Integer.parseInt(name.substring(2, 6)) >= 6000) return true;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * An unbonded device is bonded first, and mBondReceiver connects it once bonding succeeds; an
     * already bonded device is connected at once.
     */
    public void connectEx(BluetoothDevice device, OnUniReaderResponseListener listener) {
        setListener(listener);
        if (mHandler == null) {
            mHandler = new Handler();
        }
        if (device.getBondState() ==  BluetoothDevice.BOND_NONE) {
            try {
                mContext.registerReceiver(mBondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            } catch (Exception e) {
            }
            createBond(device.getClass(), device);
            sendState(UniReader.STATE_UNI_PAIRING, null);
        }
        else {
          connect(device);
        }
    }
    
    public boolean isDeviceListDialog() {
        return (dialog != null);
    }

    /**
     * With no dialog the NullPointerException is swallowed, so this is harmless to call at any
     * time.
     */
    public void dismissDeviceListDialog() {
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Any dialog already shown is replaced. The context must be an Activity, because the dialog's
     * getDPI casts it.
     */
    public void deviceListDialog() {
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }

        if (mHandler == null) {
            mHandler = new Handler();
        }

        dialog = new BluetoothDeviceListDialog(mContext);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    /**
     * Waits for the bond started by connectEx. BONDED unregisters and connects the device from the
     * broadcast, NONE unregisters without connecting, and BONDING is ignored so the receiver keeps
     * waiting.
     */
    private BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);  
                if(bond == BluetoothDevice.BOND_BONDED){  
                    BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    sendState(UniReader.STATE_UNI_PAIRED, null);
                    mContext.unregisterReceiver(mBondReceiver);
                    connect(remoteDevice);
                } else if (bond == BluetoothDevice.BOND_NONE) {
                    mContext.unregisterReceiver(mBondReceiver);
                }
            }
        }
    };
    
    /**
     * Lists bonded readers, then repeats discovery every few seconds and moves each newly found
     * reader to the top. Tapping a row bonds or connects that device through the outer UniReader.
     */
    class BluetoothDeviceListDialog extends Dialog {
        private Context mContext = null;
        private ArrayList<BluetoothDevice> arrayList = new ArrayList<BluetoothDevice>();
        private ScrollView scrollView = null;
        private LinearLayout llScroll = null;
        private LinearLayout progressLayout = null;
        private ProgressBar progressbar = null;
        private BluetoothAdapter mBluetoothAdapter = null;
        private Handler handler = null;
        /**
         * True until runTask's first run, so bonded devices are listed only once, ahead of the
         * first discovery.
         */
        private boolean isFirst = false;
        final int STATE_PAIRING = 0;
        final int STATE_PAIRED = 1;
        final int STATE_CONNETING = 2;
        
        public BluetoothDeviceListDialog(Context context) {
            super(context);
            mContext = context;
           
            setTitle("Bluetooth Devices");
            
    	    FrameLayout layout = new FrameLayout(mContext);
    	    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
    	            FrameLayout.LayoutParams.FILL_PARENT, 
    	            FrameLayout.LayoutParams.FILL_PARENT);
    	    layout.setLayoutParams(layoutParams);
    	    layout.setBackgroundColor(0xff000000);
    	    
    	    scrollView = new ScrollView(mContext);
            // Fixed 400 x 300 dp scroll area, converted to pixels for this screen by getDPI.
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(getDPI(400, context), getDPI(300, context)));
    	    llScroll = new LinearLayout(mContext);
            llScroll.setOrientation(LinearLayout.VERTICAL);
            llScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            llScroll.setBackgroundColor(0xff000000);
            scrollView.addView(llScroll);
            
    	    progressLayout = new LinearLayout(mContext);
    	    progressLayout.setGravity(Gravity.CENTER);
            progressLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    	    progressbar = new ProgressBar(mContext);
    	    progressbar.setLayoutParams(new LinearLayout.LayoutParams(getDPI(30, context), getDPI(30, context)));
    	    progressLayout.addView(progressbar);
    	    // The spinner stays hidden until runTask starts a discovery and is hidden again when
    	    // discovery finishes.
    	    progressLayout.setVisibility(View.GONE);
    	    
    	    layout.addView(scrollView);
            layout.addView(progressLayout);
            try {
                setContentView(layout);
            } 
            catch (Exception e) {
            }
            
            // The same receiver is registered for found devices and for the end of discovery; the
            // dismiss listener unregisters it.
            mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            handler = new Handler();
            isFirst = true;
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A disabled adapter gets five seconds to come up, an enabled one one second. If the
            // adapter is still off when runTask runs, runTask does nothing and posts nothing
            // further.
            if (mBluetoothAdapter != null) {
                if (!mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.enable();
                    try {
                        handler.postDelayed(runTask, 5000);
                    } catch (Exception e) {
                    }
                }
                else {
                    handler.postDelayed(runTask, 1000);
                }
            }
            
            // Clears the outer dialog reference so isDeviceListDialog turns false, stops discovery
            // and removes any pending rescan. Unregistering can throw, so it sits inside the try.
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    UniReader.this.dialog = null;
                    try {
                        llScroll.removeAllViews();
                        if (mBluetoothAdapter.isDiscovering()) {
                            mBluetoothAdapter.cancelDiscovery();
                        }
                        mContext.unregisterReceiver(mReceiver);
                    } catch (Exception e) {
                    }
                    handler.removeCallbacks(runTask);
                    System.gc();
                }
            });
        }
        
        @Override
        public void onBackPressed() {
            super.onBackPressed();
        }
        
        /**
         * Lists bonded readers on its first run only, then shows the spinner and starts discovery.
         * The end-of-discovery broadcast posts it again, which keeps discovery repeating until the
         * dialog closes or a row is tapped.
         */
        Runnable runTask = new Runnable() {
            public void run() { 
                if (mBluetoothAdapter.isEnabled()) {
                    if (isFirst) {
                        PairedDevice();
                    }
                    isFirst = false;
                    progressLayout.setVisibility(View.VISIBLE);
                    doDiscovery();
                }
            }
        };

        /**
         * Registered when an unbonded row is tapped. It mirrors the outer receiver but also
         * dismisses the dialog on every bond-state broadcast, BONDING included, while
         * unregistering only on BONDED or NONE.
         */
        private BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    if (bond == BluetoothDevice.BOND_BONDED) {
                        BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        sendState(UniReader.STATE_UNI_PAIRED, null);
                        mContext.unregisterReceiver(this);
                        connect(remoteDevice);
                    } else if (bond == BluetoothDevice.BOND_NONE) {
                        mContext.unregisterReceiver(this);
                    }
                    dismiss();
                }
            }
        };

        /**
         * Restarts any discovery already running. startDiscovery returns at once, and results
         * arrive as ACTION_FOUND broadcasts to mReceiver.
         */
        private boolean doDiscovery() {
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            return mBluetoothAdapter.startDiscovery();
        }
        
        /**
         * Converts dp to pixels with integer arithmetic: 400 dp on a 320 dpi screen gives
         * 400*320/160 = 800. The context must be an Activity or the cast throws.
         */
        private int getDPI(int dp, Context context) {
            Activity x = (Activity)context;
            DisplayMetrics dis = new DisplayMetrics();
            x.getWindowManager().getDefaultDisplay().getMetrics(dis);
            return (dp*dis.densityDpi)/DisplayMetrics.DENSITY_DEFAULT;
        }
        
        private void addChildView(BluetoothDevice device) {
            ViewGroup.LayoutParams oLP = null;
            
            LinearLayout baseView = new LinearLayout(mContext);
            baseView.setOrientation(LinearLayout.HORIZONTAL);
            // The row is 60 dp and its grey content 59 dp, so 1 dp of the black list background
            // shows between rows as a separator.
            oLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, getDPI(60, mContext));
            baseView.setLayoutParams(oLP);

            LinearLayout theView = new LinearLayout(mContext);
            oLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, getDPI(59, mContext));
            theView.setLayoutParams(oLP);
            theView.setOrientation(LinearLayout.VERTICAL);
            baseView.addView(theView);
            theView.setBackgroundColor(0xff888888);

            TextView nameView = new TextView(mContext);
            TextView addressView = new TextView(mContext);
            nameView.setText(device.getName());
            addressView.setText(device.getAddress());
            theView.setGravity(Gravity.CENTER_VERTICAL);
            theView.setPadding(15, 0, 0, 0);
            theView.addView(nameView);
            theView.addView(addressView);
            llScroll.addView(baseView);
            
            // The device is kept in the view's tag, so the click handler reads it from the row
            // itself.
            baseView.setTag(device);
            baseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Tapping a row stops further scheduled rescans.
                        handler.removeCallbacks(runTask);
                    } catch (Exception e) {}
                    BluetoothDevice device = (BluetoothDevice)view.getTag();
                    // An unbonded device is bonded first while the dialog stays open; the dialog's
                    // mBondReceiver connects it and closes the dialog.
                    if (device.getBondState() ==  BluetoothDevice.BOND_NONE) {
                        mContext.registerReceiver(mBondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
                        setTitle(device.getName() + " pairing...");
                        UniReader.createBond(device.getClass(), device);
                        sendState(UniReader.STATE_UNI_PAIRING, null);
                        return;
                    }
                    connect(device);
                    dismiss();
                }
            });
        }
        
        /**
         * Adds every bonded device whose name passes isUniReader, both to arrayList and as a row.
         */
        private void PairedDevice() {
            Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
            if (devices != null && devices.size() > 0) {
                Iterator<BluetoothDevice> it = devices.iterator();
                while (it.hasNext()) {
                    BluetoothDevice device = it.next();
                    String name = device.getName();
                    if (isUniReader(name)) {
                        arrayList.add(device);
                    	addChildView(device);
                    }
                }
            }
        }
        
        /**
         * ACTION_FOUND rebuilds the whole list with the found reader first; non-reader or unnamed
         * devices are skipped. DISCOVERY_FINISHED hides the spinner and queues the next scan.
         */
        private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null) return;
                    device.getBondState();
                    String name = device.getName();
                    if (name==null || isUniReader(name)==false) return;                    
                    // The rows are rebuilt from arrayList after the same address is taken out, so
                    // a device seen again moves to the top instead of appearing twice.
                    llScroll.removeAllViews();
                    for (int i = 0; i < arrayList.size(); i++) {
                        BluetoothDevice temp = arrayList.get(i);
                        if (temp!=null && temp.getAddress().trim().equals(device.getAddress().trim()))
                        {
                            arrayList.remove(i);
                        }
                    }
                    arrayList.add(0, device);
                    for (int i = 0; i < arrayList.size(); i++) {
                        BluetoothDevice temp = arrayList.get(i);
                        addChildView(temp);
                    }
                    
                }
                else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                {
                    progressLayout.setVisibility(View.GONE);
                    if (mBluetoothAdapter.isDiscovering()) {
                        mBluetoothAdapter.cancelDiscovery();
                    }
                    // Five-second pause before the next discovery cycle.
                    handler.postDelayed(runTask, 5000);
                }
            }
        };
    };
    
    /**
     * Listens for the reader connecting back to this phone while ConnectThread connects outward.
     * An accepted socket from the expected device wins, cancels the outgoing attempt and becomes
     * the session.
     */
    private class AcceptThread extends Thread {
        private BluetoothServerSocket mmServerSocket;

        public AcceptThread() {
            BluetoothServerSocket tmp = null;

            try {
                // On failure mmServerSocket stays null and the first accept() throws, which ends
                // the thread through the catch.
                tmp = mAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME, SPP_UUID);
            } 
            catch (IOException e) {
            }
            mmServerSocket = tmp;
        }

        public void run() {
            setName("AcceptThread");
            try {
                while (true) {
                    // Blocks until a device connects; closing the server socket in cancel makes it
                    // throw, which ends this loop.
                    BluetoothSocket socket = mmServerSocket.accept();
                    if (socket != null) {
                        // Sockets from any address other than the current target are closed and
                        // listening goes on.
                        if (!isExpectedDevice(socket.getRemoteDevice())) {
                            try {
                                socket.close();
                            }
                            catch (IOException e) {
                            }
                            continue;
                        }
                        // Under the UniReader lock, so connect, connected and stop cannot swap the
                        // thread fields while the session is handed over.
                        synchronized (UniReader.this) {
                            if (mConnectThread != null) {
                                mConnectThread.cancel();
                            }
                            mConnectThread = null;
                            device = socket.getRemoteDevice();
                            if (device!=null) {
                                saveConnetDevice(device.getAddress());
                            }
                            sendState(UniReader.STATE_UNI_CONNECTED, null);
                            connected(socket, device);
                        }
                    }
                }
            } 
            catch (Exception e) {
                cancel();
                return;
            }
        }

        /**
         * Reads device under the lock, then compares trimmed addresses ignoring case; null on
         * either side gives false.
         */
        private boolean isExpectedDevice(BluetoothDevice remote) {
            BluetoothDevice expected;
            synchronized (UniReader.this) {
                expected = device;
            }
            if (remote == null || expected == null) return false;
            String remoteAddress = remote.getAddress();
            String expectedAddress = expected.getAddress();
            if (remoteAddress == null || expectedAddress == null) return false;
            return remoteAddress.trim().equalsIgnoreCase(expectedAddress.trim());
        }

        public synchronized void cancel() {
            try {
                if (mmServerSocket!=null) {
                    mmServerSocket.close();
                    mmServerSocket = null;
                }
            } 
            catch (Exception e) {
            }
        }
    }

    /**
     * Opens the outgoing socket to one device, guarded by an eight-second timeout. Success saves
     * the address and starts the session; failure reports DISCONNECT only when this is still the
     * current attempt.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            BluetoothSocket tmp = null;
            // Discovery is stopped before the socket is made, since a running scan competes with
            // the connection attempt.
            mAdapter.cancelDiscovery();
            try {
                tmp = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            } 
            catch (IOException e) {
            }
            mmSocket = tmp;
        }

        public void run() {
            setName("ConnectThread");                 
            try {
                // The timeout is posted before the blocking connect(), so a hang in connect()
                // still trips delayRun after MAX_CONNECTTING_TIME ms.
                mHandler.postDelayed(delayRun, MAX_CONNECTTING_TIME);
                sendState(STATE_UNI_CONNECTING, null);
                mmSocket.connect();
                mHandler.removeCallbacks(delayRun);
            }
            catch (Exception e) {
                try {
                    mHandler.removeCallbacks(delayRun);
                } catch (Exception e2) {
                }
                // a connect cancelled for another connection reports nothing
                if (mConnectThread == this) {
                    sendState(UniReader.STATE_UNI_DISCONNECT, null);
                }
                return;
            }

            // mConnectThread must be null before connected() runs: connected() cancels a non-null
            // mConnectThread, and for this thread that would close the socket that just connected.
            synchronized (UniReader.this) {
                mConnectThread = null;
                if (device!=null) {
                    saveConnetDevice(device.getAddress());
                }
            }
            sendState(UniReader.STATE_UNI_CONNECTED, null);
            connected(mmSocket, mmDevice);
        }

        // connection timed out: reset Bluetooth and restart
        Runnable delayRun = new Runnable() {
            @Override
            public void run() {
                sendState(UniReader.STATE_UNI_CONNECT_RESET, null);
                bluetoothDisable();
                // This Handler binds to the thread running delayRun, the one mHandler posts to.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (uniReader != null) {
                            uniReader.start();
                        }
                    }
                }, 3000);
            }
        };

        /**
         * Removes the timeout and closes the socket; a connect() still blocked then throws, and
         * since mConnectThread no longer points here, nothing is reported.
         */
        public synchronized void cancel() {                 
            try {
                mHandler.removeCallbacks(delayRun);
            }
            catch (Exception e) {
            }
            try {                 
                mmSocket.close();
            }
            catch (Exception e) {}
        }
    }

    /**
     * Owns the connected socket. It sends AUTH_OK, then gathers incoming bytes into frames,
     * passing "&&&"-terminated ones to paserWithEvent and anything else to sendNoCmd after a quiet
     * period.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        /**
         * Set true when run starts and false by cancel; both read loops stop once it is false.
         */
        private boolean isConnected;

        public ConnectedThread(BluetoothSocket socket) {
            isConnected = false;
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } 
            catch (IOException e) {
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }
        
        public boolean isConnected() {
            return isConnected;
        }
        
        /**
         * Counts the UTF-8 byte length of a string. Example: "A" plus one Hangul syllable gives 1
         * + 3 = 4. A char of 0 counts as 2, and each half of a surrogate pair counts as 3.
         */
        public int getEncodedLength(String s)
        {
            int count = 0;
        
            if (s==null) return 0;
            for(int i = 0, len = s.length(); i < len; i++) {
                int ch = s.charAt(i);
                if (ch >= 0x0001 && ch <= 0x007F) {
                    count++;
                }
                else if (ch > 0x07FF) {
                    count += 3;
                }
                else {
                    count += 2;
                }
            }
            return count;
        }
        
        /**
         * Returns true once the buffer contains "&&&" anywhere, which tells run to discard the
         * buffer whether or not a prefix matched. False means keep gathering bytes. AUTH_NG closes
         * the socket and returns false, so run leaves its loops with no DISCONNECT sent.
         */
        private boolean paserWithEvent(byte[] buffer) {
            String result = "";
            try {
                result = new String(buffer, mCharsetName);
            } catch (UnsupportedEncodingException e) {
                Log.d(NAME, "ex1:"+e.getMessage());
            }
            
            if (result.indexOf("&&&") > -1) {
                if (result.equals("$$$NG&&&")) {
                    sendState(UniReader.STATE_UNI_RECV_NG, null);
                }
                else if (result.equals("$$$OK&&&")) {
                    sendState(UniReader.STATE_UNI_RECV_OK, null);
                }
                else if (result.equals("$$$AUTH_NG&&&")) {
                    cancel();
                    return false;
                }
                else {
                   // Prefixes are compared by length. $$$INFO_SERIAL must be tested before
                   // $$$INFO, because the longer prefix also starts with the shorter one.
                   if (result.length() > 6) {
                       if (subString(result, 13).equals("$$$EVT_LOWBTT")) {
                           sendState(UniReader.STATE_UNI_LOW_BATTERY, null);
                       }
                       else if (subString(result, 14).equals("$$$EVT_MEMFULL")) {
                           // Five digits follow "$$$EVT_MEMFULL ", three integer digits then two
                           // fraction digits. Example: "08550" becomes "85.50 %", and "08500"
                           // becomes "85.0 %" because a zero fraction is replaced by "0".
                           String data = result.substring(15, 20);
                           if (data.length() > 0) {
                               String temp1 = data.substring(0, 3);
                               String temp2 = data.substring(3);
                               if (Integer.parseInt(temp2)<=0) temp2="0";
                               data = String.format("%d.%s %%", Integer.parseInt(temp1), temp2);
                           }
                           sendState(UniReader.STATE_UNI_MEMORY_FULL, data);
                       }
                       else if (subString(result, 14).equals("$$$INFO_SERIAL")) {
                           // The serial is the second space-separated token with "&&&" removed:
                           // "$$$INFO_SERIAL ABC123&&&" gives "ABC123". The reader is sent OK
                           // before the listener gets the data.
                           String[] temp = result.split(" ");
                           if (temp.length>=2) {
                               String value = temp[1].replace("&&&", "");
                               UniReaderInfoVO uniReaderInfo = new UniReaderInfoVO();
                               uniReaderInfo.setSerial(value);
                               resOK();
                               sendState(UniReader.STATE_UNI_RECV_DATA, uniReaderInfo);
                           }
                       }
                       else if (subString(result, 7).equals("$$$INFO")) {
                           // Tokens from the third one on are key=value pairs; the second token is
                           // skipped. Example: "$$$INFO x VER=1.0 MODE=A=B&&&" gives VER to "1.0"
                           // and MODE to "A=B". A token without "=" maps to an empty string, and
                           // parts past a third "=" are dropped. LinkedHashMap keeps the order in
                           // which the pairs arrived.
                           LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
                           String[] temp = result.split(" ");
                           for (int i=0; i<temp.length; i++){
                               String str = temp[i].replace("&&&", "");
                               if (i>=2 && str!=null && str.length()>0) {
                                   String[] temp2 = str.split("=");
                                   if (temp2.length>=3) {
                                       map.put(temp2[0], String.format("%s=%s", temp2[1], temp2[2]));
                                   }else if (temp2.length>=2) {
                                       map.put(temp2[0], temp2[1]);                                       
                                   }
                                   else {
                                       map.put(temp2[0],"");
                                   }
                               }
                           }
                           resOK();
                           UniReaderInfoVO uniReaderInfo = new UniReaderInfoVO();
                           uniReaderInfo.setup(map);
                           sendState(UniReader.STATE_UNI_RECV_DATA, uniReaderInfo);
                           return true;
                       }
                       else if (subString(result, 11).equals("$$$EVT_SCAN"))
                       {
                           // A scan frame is "$$$EVT_SCAN ", a length, a 14-character timestamp,
                           // the data and "&&&". The length is checked against the byte count of
                           // the whole buffer, not its character count. Frames under 28 bytes are
                           // answered with NG.
                           if (buffer.length>=28) {
                               String str_count = result.substring(12, 15);
                               String str_count2 = result.substring(12, 16);                               
                               int count = Integer.parseInt(nilString(str_count, "0"));
                               // Three-digit form: 12 header + 3 length + 3 terminator bytes = 18
                               // overhead. Example: a 14-character timestamp plus a 10-byte code
                               // is 24 bytes, the length reads "024", the frame is 42 bytes, and
                               // 42 - 18 = 24 matches.
                               if (count==buffer.length-18) {
                                   String value = result.substring(15, result.length() - 3);
                                   UniReaderInfoVO uniReaderInfo = new UniReaderInfoVO();
                                   uniReaderInfo.setScanDate(value.substring(0, 14));
                                   uniReaderInfo.setScanData(value.substring(14,value.length()));
                                   resOK();
                                   sendState(UniReader.STATE_UNI_RECV_DATA, uniReaderInfo);
                               }
                               else if (Integer.parseInt(nilString(str_count2, "0")) == buffer.length-19) {
                                   String value = result.substring(16, result.length() - 3);
                                   UniReaderInfoVO uniReaderInfo = new UniReaderInfoVO();
                                   uniReaderInfo.setScanDate(value.substring(0, 14));
                                   uniReaderInfo.setScanData(value.substring(14,value.length()));
                                   resOK();
                                   sendState(UniReader.STATE_UNI_RECV_DATA, uniReaderInfo);
                               }
                               else {
                                   // Neither length reading fits the frame, so the reader is sent
                                   // NG and the listener gets RECV_DATA_FAIRED.
                                   resNG();
                                   sendState(UniReader.STATE_UNI_RECV_DATA_FAIRED, null);
                               }
                           }
                           else {
                               resNG();
                               sendState(UniReader.STATE_UNI_RECV_DATA_FAIRED, null);
                           }
                       }
                       else if (subString(result, 16).equals("$$$GET_SCAN_LATE"))
                       {
                           // A five-digit record count follows "$$$GET_SCAN_LATE ", then the
                           // records joined by "|". Example: "$$$GET_SCAN_LATE 00002A|B&&&" gives
                           // ["A", "B"]; a count of 0 gets NG.
                           String temp = result.substring(17, 22);
                           int count = Integer.parseInt(temp);
                           if (count > 0) {
                               String value = result.substring(22, result.length() - 3);
                               String[] scans = value.split("\\|");
                               UniReaderInfoVO uniReaderInfo = new UniReaderInfoVO();
                               uniReaderInfo.setLateScanData(scans);
                               resOK();
                               sendState(UniReader.STATE_UNI_RECV_DATA, uniReaderInfo);                               
                           }
                           else {
                               resNG();
                               sendState(UniReader.STATE_UNI_RECV_DATA_FAIRED, null);
                           }
                       }
                   }
                }            
                return true;
            }                        
            return false;
        }                
        
        /**
         * Handles bytes that carried no "&&&" terminator, decoded with the platform default
         * charset rather than mCharsetName. Low-battery and memory events are recognised without
         * the "$$$" prefix, so memory digits start at 12 instead of 15. Everything else goes to
         * the listener unchanged as scan data.
         */
        private void sendNoCmd(byte[] buffer) {
            String result = new String(buffer);
            if (subString(result, 10).equals("EVT_LOWBTT")) {
                sendState(UniReader.STATE_UNI_LOW_BATTERY, null);
            }
            else if (subString(result, 11).equals("EVT_MEMFULL")) {
               String data = result.substring(12, 17);
               if (data.length() > 0) {
                   String temp1 = data.substring(0, 3);
                   String temp2 = data.substring(3);
                   if (Integer.parseInt(temp2)<=0) temp2="0";
                   data = String.format("%d.%s %%", Integer.parseInt(temp1), temp2);
               }
               sendState(UniReader.STATE_UNI_MEMORY_FULL, data);
            }
            else {
                UniReaderInfoVO uniReaderInfo = new UniReaderInfoVO();
                uniReaderInfo.setScanData(result);
                sendState(UniReader.STATE_UNI_RECV_DATA, uniReaderInfo);
            }
        }

        public void run() {
            byte[] buf1 = new byte[2048];
            int readSize = 0;
            long nDelay = 0;
            int nDelayPause = 150;
            isConnected = true;
            // Sent through the outer write, which finds this thread because connected() stores
            // mConnectedThread before calling start().
            resAuthOK();
            ByteArrayBuffer commandBuffer = new ByteArrayBuffer(buf1.length);
            try {
                while (isConnected) {
                    readSize = mmInStream.read(buf1);
                    if (readSize > 0) {
                        // Each new chunk pushes the flush deadline 150 ms later.
                        nDelay = System.currentTimeMillis()+nDelayPause;
                        // The first chunk of a new frame replaces whatever was left in the buffer.
                        commandBuffer.clear();
                        commandBuffer.append(buf1, 0, readSize);
                    }
                    // keep collecting while data arrives; flush as raw data after a quiet period
                    while (isConnected) {
                        if (mmInStream.available() > 0) {
                            nDelay = System.currentTimeMillis()+nDelayPause;
                            readSize=mmInStream.read(buf1);
                            commandBuffer.append(buf1, 0, readSize);
                        }
                        else {
                            // Called on every pass with no data waiting, so a frame is acted on as
                            // soon as its "&&&" has arrived, without waiting out the delay.
                            if (paserWithEvent(commandBuffer.toByteArray())) {
                                commandBuffer.clear();
                                break;
                            }
                            if (commandBuffer.isEmpty() == false) {
                                // Unterminated data is flushed only after 150 ms with no new
                                // bytes. Example: a chunk at t = 0 and another at t = 100 ms push
                                // the flush to t = 250 ms.
                                if (System.currentTimeMillis() >= nDelay) {
                                    sendNoCmd(commandBuffer.toByteArray());
                                    commandBuffer.clear();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // A read error, including the one caused by closing the socket from cancel, ends
                // the session and reports DISCONNECT.
                cancel();
                sendState(UniReader.STATE_UNI_DISCONNECT, null);
            }
        }
        
        private String nilString(String value, String defaultValue) {
            if (value==null || value.length() <=0) {
                return defaultValue;
            }
            return value;
        }
        
        /**
         * Returns the whole string when it is not longer than length, so a short frame is compared
         * whole against a prefix and does not match it.
         */
        private String subString(String value, int length)
        {
            if (value==null) return "";
            if (value.length()<=length) return value;
            return value.substring(0,length);
        }

        /**
         * Synchronized so two callers do not interleave bytes on the stream; write errors are
         * swallowed, so the caller gets no failure signal.
         */
        public synchronized void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
            } catch (Exception e) {
            }
        }

        /**
         * The socket is closed only when isConnected is true; the flag is cleared either way,
         * which stops the read loops.
         */
        public synchronized void cancel() {
            try {
                if (isConnected == true) {
                    mmSocket.close();
                }
                isConnected = false;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Started by start() after a connect timeout. It calls openSession again only while mState is
     * still STATE_LISTEN, so a connect or stop in the meantime makes it do nothing.
     */
    private class ResetThread extends Thread {
        public void run() {
            setName("ResetThread");
            if (mState !=  STATE_LISTEN) return;
            if (uniReader!=null) {
                uniReader.openSession();
            }
        }

        /**
         * Has no effect. A ResetThread already running is held back only by the mState check in
         * run.
         */
        public synchronized void cancel() {
        }
    }
}
