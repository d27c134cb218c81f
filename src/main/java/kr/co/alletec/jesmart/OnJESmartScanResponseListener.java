/*
 * Receives the current scan list; returning false ends JESmart's three-second rescan cycle.
 */
package kr.co.alletec.jesmart;

import java.util.ArrayList;

public interface OnJESmartScanResponseListener {
	public boolean onScan(ArrayList<JESmartInfo> mList); // 데이터 수신
}
