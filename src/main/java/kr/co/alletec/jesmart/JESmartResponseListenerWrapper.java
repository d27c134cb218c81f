/*
 * Carries one reader event, made of a state, the device info and a payload, to an
 * OnJESmartResponseListener as a Runnable. JESmart posts it to a Handler so the event is delivered
 * on that Handler's thread, and run picks the listener method from the state.
 */
package kr.co.alletec.jesmart;

public class JESmartResponseListenerWrapper implements Runnable {
	public enum CMDSTATE {
		CMD_STATE_SUCCESS,		// 0 성공
		CMD_STATE_FAIL,			// 1 실패
		CMD_STATE_PAIRING,		// 2 페어링 중
		CMD_STATE_PAIRED,		// 3 페어 완료
		CMD_STATE_CONNECTION,	// 4 접속 과정
		CMD_STATE_CONNECTED,	// 5 접속 완료
		CMD_STATE_DISCONNECT
	}
	
	private CMDSTATE state;
	private Object obj;
	private OnJESmartResponseListener listener;
	private JESmartInfo info;
	
	public JESmartResponseListenerWrapper(CMDSTATE state, JESmartInfo info, Object object, OnJESmartResponseListener listener) {
		this.state = state;
		this.obj = object;
		this.listener = listener;
		this.info = info;
	}
	
	@Override
	public void run() {
		if (listener != null) {
			if (state == CMDSTATE.CMD_STATE_SUCCESS) {
				listener.onResponse(info, obj);
			} else if (state == CMDSTATE.CMD_STATE_FAIL) {
				// The payload has to be an Integer for this state; JESmart passes 0 or 1, and any
				// other type would throw ClassCastException.
				listener.onFail(info, ((Integer) obj).intValue());
			} else if (state == CMDSTATE.CMD_STATE_PAIRING) {
				listener.onPairing(info);
			} else if (state == CMDSTATE.CMD_STATE_PAIRED) {
				listener.onPaired(info);
			} else if (state == CMDSTATE.CMD_STATE_CONNECTION) {
				listener.onConnecting(info);
			} else if (state == CMDSTATE.CMD_STATE_CONNECTED) {
				listener.onConnected(info);
			} else if (state == CMDSTATE.CMD_STATE_DISCONNECT) {
				listener.onDisConnect(info);
			}
		}
	}
}
