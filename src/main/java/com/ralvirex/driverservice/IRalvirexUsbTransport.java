package com.ralvirex.driverservice;

/**
 * Obtained from IRalvirexServiceObserver.createUsbTransport. send reports success as a boolean.
 */
public interface IRalvirexUsbTransport {
	void close();
	boolean checkConnection();
	boolean send(byte[] message);
}
