package kr.co.alletec.jesmart;

/**
 * Every callback is passed the JESmartInfo from the most recent openSession, which may be null.
 */
public interface OnJESmartResponseListener {
	public void onResponse(JESmartInfo info, Object response); // 데이터 수신
	public void onFail(JESmartInfo info, int Error); // 실패
	public void onPairing(JESmartInfo info); // Pairing
	public void onPaired(JESmartInfo info); // Paired
	public void onConnecting(JESmartInfo info); // Connect Start
	public void onConnected(JESmartInfo info); // Connected
	public void onDisConnect(JESmartInfo info); // DisConnect
}
