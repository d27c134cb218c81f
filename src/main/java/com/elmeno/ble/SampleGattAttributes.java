/*
 * GATT UUID strings; enableNotification writes the client configuration descriptor.
 */
package com.elmeno.ble;

public class SampleGattAttributes {
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
