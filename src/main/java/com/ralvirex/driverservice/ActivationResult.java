/*
 * Activation outcome whose status starts at -1 until set.
 */
package com.ralvirex.driverservice;

public class ActivationResult extends MdtUpdateStatus {

	public int status;

	public ActivationResult() {
		this.status = -1;
	}

}
