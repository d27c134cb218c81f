/*
 * Runnable that hands a device list to a scan listener when run, ignoring the boolean it returns;
 * a null listener makes it a no-op.
 */
package kr.co.alletec.jesmart;

import java.util.ArrayList;

public class JESmartScanResponseListenerWrapper implements Runnable {
	private ArrayList<JESmartInfo> list;
	private OnJESmartScanResponseListener listener;
	
	public JESmartScanResponseListenerWrapper(ArrayList<JESmartInfo> list, OnJESmartScanResponseListener listener) {
		this.list = list;
		this.listener = listener;
	}

	@Override
	public void run() {
		if (listener != null) {
			listener.onScan(list);
		}
	}
}
