/*
 * Mutable settings record; fields without initialisers start at zero or false.
 */
package com.ralvirex.driverservice;

public class SystemSettings {
	public byte iVersion = 0;
	public byte iMeterType;
	public byte iFlags = 0b0000;
	public byte iPrinterMode;
	public short iSignatureTcpPort = 0;
	public byte iAdvancedBookingTime1 = 15;
	public byte iAdvancedBookingTime2 = 30;
	public short iNoGpsSpeed = 0;
	public byte iFlags2 = 0b0000_0000;
	public byte iCardReaderSeatSensor = 0;
	public byte iBtPiaMode = 0x00;
	public byte iLocation = 0;
	public byte iFlags3 = 0x00;
	public byte iFlags4 = 0x00;
	/**
	 * Java bytes are signed, so any value above 127 stored in these fields reads back negative and
	 * needs & 0xFF to recover it.
	 */
	public byte iBookingOfferTimeout = 20;
	public byte iMessageDisplayTime = 10;
	public boolean iRejectJobNoPIA;
}
