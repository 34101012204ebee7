/*
 * Result of IKmpService.checkMessageIsRepeated, defaulting to an empty acknowledgement and no
 * ignore.
 */
package com.ralvirex.driverservice;

public class MessageRepeatedResponse {
	public byte[] detailedAck = new byte[0];
	public boolean ignoreJob = false;
}
