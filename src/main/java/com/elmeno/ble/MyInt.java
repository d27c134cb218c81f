package com.elmeno.ble;

/**
 * An int holder that native calls fill in.
 */
public class MyInt {
    /**
     * Mutable, unlike Integer, so the callee can write a result back.
     */
    private int value;

    public MyInt(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
