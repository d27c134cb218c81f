/*
 * Holds one discovered Bluetooth device; JESmart's receiver fills the address, name and bond flag,
 * and sets the LE flag after filtering.
 */
package kr.co.alletec.jesmart;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class JESmartInfo implements Serializable {
	private static final long serialVersionUID = 2075659315061949307L;
	public BluetoothDevice device = null;
	public String MACADDRESS = "";
	public String NAME = "";

	public boolean ISBLE = false;
	public boolean isBonded = false;

	public JESmartInfo() {}
}
