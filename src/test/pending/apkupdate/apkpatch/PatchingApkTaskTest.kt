package com.ralvirex.apkupdate.apkpatch

import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.util.Configuration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID

/**
 * Job 10: an APK update patch (BSDIFF40, made with bsdiff from base.apk to update.apk) applied by
 * the app's PatchingApkTask to the installed APK gives the new APK, which MainApplication keeps as
 * Configuration.newAPK for the installer.
 */
@RunWith(RobolectricTestRunner::class)
class PatchingApkTaskTest {

    private val app = StartHarness.app

    private fun resource(name: String): File =
        File(app.filesDir, name).apply { writeBytes(javaClass.getResourceAsStream("/apkpatch/$name")!!.readBytes()) }

    private fun patch(patch: File): PatchingApkTask.ResponseObject {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.sourceDir = resource("base.apk").path
        val target = File(app.filesDir, "apk").apply { mkdirs() }
        var result: PatchingApkTask.ResponseObject? = null
        lateinit var uuid: UUID
        PatchingApkTask.attach(object : PatchingApkTask.CommandListener {
            override fun doAfter(obj: PatchingApkTask.ResponseObject): Boolean =
                (obj.uuid == uuid).also { if (it) result = obj }
            override fun complete(saved: File) {}
            override fun progress(holder: PatchingApkTask.Holder) {}
        })
        uuid = PatchingApkTask.patchApk("update", patch, target)
        StartHarness.pumpUntil { result != null }
        return result!!
    }

    @Test
    fun bsdiffPatchTurnsTheInstalledApkIntoTheUpdate() {
        val result = patch(resource("base-to-update.patch"))

        assertTrue(result.isSuccess)
        assertArrayEquals(resource("update.apk").readBytes(), Configuration.newAPK.readBytes())
    }

    @Test
    fun patchWithoutTheBsdiffHeaderFails() {
        val result = patch(File(app.filesDir, "bad.patch").apply { writeBytes("NOTADIFF".toByteArray() + ByteArray(40)) })

        assertFalse(result.isSuccess)
    }
}
