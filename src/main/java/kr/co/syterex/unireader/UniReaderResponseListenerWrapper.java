/*
 * Turns a state number and its payload into the matching listener call, so the state can be handed
 * to a Handler and delivered on that Handler's thread. The state, data and listener are fixed at
 * construction, and each run makes at most one call.
 */
package kr.co.syterex.unireader;

/**
 * Delivers one UniReader state to the listener when posted to a Handler.
 */
public class UniReaderResponseListenerWrapper implements Runnable
{
    private int state;
    private Object data;
    private OnUniReaderResponseListener listener;

    public UniReaderResponseListenerWrapper(int state, Object data, OnUniReaderResponseListener listener) {
        this.state = state;
        this.data = data;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Without a listener, the run does nothing.
        if (listener == null) return;
        // A state without a case is ignored, and every callback except two drops the data.
        switch (state) {
            case UniReader.STATE_UNI_PAIRING:
                listener.uniReaderDidPairing();
                break;
            case UniReader.STATE_UNI_PAIRED:
                listener.uniReaderDidPaired();
                break;
            case UniReader.STATE_UNI_CONNECTED:
                listener.uniReaderDidConnect();
                break;
            case UniReader.STATE_UNI_CONNECTING:
                listener.uniReaderDidConnecting();
                break;
            case UniReader.STATE_UNI_DISCONNECT:
                listener.uniReaderDidDisconnect();
                break;
            case UniReader.STATE_UNI_MEMORY_FULL:
                // data must be a String or null here, otherwise the cast throws
                // ClassCastException.
                listener.uniReaderMemoryFull((String) data);
                break;
            case UniReader.STATE_UNI_LOW_BATTERY:
                listener.uniReaderLowBattery();
                break;
            case UniReader.STATE_UNI_RECV_DATA:
                listener.uniReaderDataReceived(data);
                break;
            case UniReader.STATE_UNI_RECV_DATA_FAIRED:
                listener.uniReaderDataReceivedFaired();
                break;
            case UniReader.STATE_UNI_RECV_OK:
                listener.uniReaderDataReceivedOK();
                break;
            case UniReader.STATE_UNI_RECV_NG:
                listener.uniReaderDataReceivedNG();
                break;
            case UniReader.STATE_UNI_CONNECT_RESET:
                listener.uniReaderDidConnetReset();
                break;
        }
    }
}
