/*
 * Two endpoint arrays, both null until assigned, since the constructor sets nothing.
 */
package com.ralvirex.driverservice;

public class EndPointSettings {

	public String[] webApiEndPointsDictionary;
	public String[] dataChannelEndPointsDictionary;
	
	public EndPointSettings(){
		
	}
	
}
