/*
 * Names the three modes a menu can be in.
 */
package com.ralvirex.driverapp.data;

public enum MenuMode {

	Emergency,
	Telephone,
	Overflow
}
