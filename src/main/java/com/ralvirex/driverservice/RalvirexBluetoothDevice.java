package com.ralvirex.driverservice;

public class RalvirexBluetoothDevice
{
	public enum Type {BT_PIA, GPS_RECEIVER, METER, PRINTER, CARD_READER}

	public Type DeviceType;
	public String Name;
	public String Address;

	/**
	 * Device types held here are the same values collected in RalvirexConfig.BluetoothTypes.
	 */
	public RalvirexBluetoothDevice(Type deviceType, String name, String address)
	{
		super();
		this.DeviceType = deviceType;
		this.Name = name;
		this.Address = address;
	}
}
