/*
 * One callback for each UniReader state; UniReaderResponseListenerWrapper calls one callback per
 * posted state and passes data only to uniReaderMemoryFull and uniReaderDataReceived.
 */
package kr.co.syterex.unireader;

public interface OnUniReaderResponseListener
{
    void uniReaderMemoryFull(String barcode);
    void uniReaderLowBattery();
    void uniReaderDidPairing();
    void uniReaderDidPaired();
    void uniReaderDidDisconnect();
    void uniReaderDidConnetReset();
    void uniReaderDidConnecting();
    void uniReaderDidConnect();
    void uniReaderDataReceivedNG();
    void uniReaderDataReceivedOK();
    void uniReaderDataReceivedFaired();
    void uniReaderDataReceived(Object data);
}
