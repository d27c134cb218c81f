/*
 * Holds a Bluetooth device's name, address, bond state and connection state as a plain value that
 * can travel through a Parcel. The device constructor copies the first three from a
 * BluetoothDevice and takes the connection state from the caller.
 */
package com.elmeno.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class NlsBleDeviceInfo implements Parcelable {
    private String name;
    private String address;
    private int bondState;
    /**
     * No connection state was ever reported.
     */
    private int connectionState = NlsBleManager.CONNECTION_STATE_NO_INIT;

    /**
     * Name and address stay null, bondState stays 0, and connectionState stays at
     * CONNECTION_STATE_NO_INIT until setters are called.
     */
    public NlsBleDeviceInfo() {
    }

    public NlsBleDeviceInfo(BluetoothDevice device) {
        // Used when only the device is known, so the connection state stays at
        // CONNECTION_STATE_NO_INIT (-1).
        this(device, NlsBleManager.CONNECTION_STATE_NO_INIT);
    }

    /**
     * A null device leaves every field at its default: name and address null, bondState 0,
     * connectionState CONNECTION_STATE_NO_INIT.
     */
    public NlsBleDeviceInfo(BluetoothDevice device, int connectionState) {
        if (device == null) {
            return;
        }
        setName(device.getName());
        setAddress(device.getAddress());
        setBondState(device.getBondState());
        setConnectionState(connectionState);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getBondState() {
        return bondState;
    }

    public void setBondState(int bondState) {
        this.bondState = bondState;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is name, address, bondState, connectionState. readFromParcel and the Parcel
        // constructor read in exactly this order, and changing one without the others shifts every
        // later value.
        dest.writeString(name);
        dest.writeString(address);
        dest.writeInt(bondState);
        dest.writeInt(connectionState);
    }

    /**
     * Refills an existing object from a Parcel, overwriting all four fields in the same order as
     * writeToParcel.
     */
    public void readFromParcel(Parcel parcel) {
        name = parcel.readString();
        address = parcel.readString();
        bondState = parcel.readInt();
        connectionState = parcel.readInt();
    }

    protected NlsBleDeviceInfo(Parcel in) {
        name = in.readString();
        address = in.readString();
        bondState = in.readInt();
        connectionState = in.readInt();
    }

    /**
     * Parcelable requires this creator so Android can rebuild single instances and arrays when
     * unparcelling.
     */
    public static final Creator<NlsBleDeviceInfo> CREATOR = new Creator<NlsBleDeviceInfo>() {
        @Override
        public NlsBleDeviceInfo createFromParcel(Parcel in) {
            return new NlsBleDeviceInfo(in);
        }

        @Override
        public NlsBleDeviceInfo[] newArray(int size) {
            return new NlsBleDeviceInfo[size];
        }
    };
}
