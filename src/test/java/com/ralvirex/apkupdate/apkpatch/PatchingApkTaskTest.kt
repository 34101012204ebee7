/*
 * Applies a patch with PatchingApkTask under Robolectric, with the installed package's source
 * pointed at a base APK fixture. patch() attaches a listener, starts the task and pumps the main
 * looper until the listener holds this run's response, then returns that response with any
 * completed file. One test checks that the output matches the update fixture byte for byte; the
 * other checks that a patch without the bsdiff header reports failure.
 */
package com.ralvirex.apkupdate.apkpatch

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.UUID

/**
 * An APK update patch (BSDIFF40, made with Debian's bsdiff from base.apk to update.apk) applied by
 * PatchingApkTask to the installed APK gives the new APK.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PatchingApkTaskTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The fixtures are read from the source tree: the filtered test resources would change their bytes. */
    private fun resource(name: String): File =
        File(app.filesDir, name).apply { writeBytes(File("src/test/fixtures/apkpatch/$name").readBytes()) }

    private fun patch(patch: File): Pair<PatchingApkTask.ResponseObject, File?> {
        // The installed APK that the task patches is the base fixture, set before the task is
        // created.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.sourceDir = resource("base.apk").path
        PatchingApkTask.newInstance(app.packageManager, app.packageName)
        val target = File(app.filesDir, "apk").apply { mkdirs() }
        var result: PatchingApkTask.ResponseObject? = null
        var saved: File? = null
        lateinit var uuid: UUID
        PatchingApkTask.attach(object : PatchingApkTask.CommandListener {
            // Keeps only the response whose uuid is this run's and returns true for it; it returns
            // false for any other.
            override fun doAfter(obj: PatchingApkTask.ResponseObject): Boolean =
                (obj.uuid == uuid).also { if (it) result = obj }
            override fun complete(file: File) { saved = file }
            override fun progress(holder: PatchingApkTask.Holder) {}
        })
        uuid = PatchingApkTask.patchApk("update", patch, target)
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s; if no result arrives, result!! below throws and fails
        // the test.
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return result!! to saved
    }

    @Test
    fun bsdiffPatchTurnsTheInstalledApkIntoTheUpdate() {
        val (result, saved) = patch(resource("base-to-update.patch"))

        assertTrue(result.isSuccess)
        assertArrayEquals(resource("update.apk").readBytes(), saved!!.readBytes())
    }

    @Test
    fun patchWithoutTheBsdiffHeaderFails() {
        // Eight ASCII bytes and 40 zeros, so the patch does not start with the BSDIFF40 magic.
        val (result, _) = patch(File(app.filesDir, "bad.patch").apply { writeBytes("NOTADIFF".toByteArray() + ByteArray(40)) })

        assertFalse(result.isSuccess)
    }
}
