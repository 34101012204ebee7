/*
 * Receives incoming USB bytes with a length, plus log text.
 */
package com.ralvirex.driverservice;

public interface IRalvirexUsbObserver {
	void log(String message);
	boolean onReceive(byte[] data, int length);
}
