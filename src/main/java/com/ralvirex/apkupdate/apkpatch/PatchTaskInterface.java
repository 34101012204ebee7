/*
 * Callback through which patching reports whole-number completion percentages as output fills.
 */
package com.ralvirex.apkupdate.apkpatch;

public interface PatchTaskInterface {

    void progress(int i);
}
