/*
 * Checked exception that Patch raises when patching runs out of heap memory.
 */
package com.ralvirex.apkupdate.apkpatch;

public class LowMemoryException extends Exception {

	private static final long serialVersionUID = 578634820965257894L;
}
