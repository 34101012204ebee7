package com.ralvirex.driverapp.mainscreen

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.MainNetworkViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import com.ralvirex.driverservice.RalvirexStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import stubs.dispatch.DataChannel
import stubs.dispatch.DispatchServer
import stubs.mono.DriverService

/** The main screen's start-up extras, location and auto-plot, and photos, reached from the app's start with the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainScreenExtrasTest {

    @get:Rule
    val temp = TemporaryFolder()

    @After
    fun closeMainScreen() = MainScreen.close()

    /** Paths of the uploads the web API stand-in has kept. */
    private fun uploads() = DispatchServer.store().record("uploads")?.asJsonArray?.map { it.asJsonObject.get("path").asString } ?: emptyList()

    /** After the base logs the driver off, the next start of a newer version opens on its new features. */
    @Test
    fun newFeaturesShowOnNextStart() {
        MainScreen.open()
        DriverService.get().kmpObserver.loggedOff()
        StartHarness.pump()
        MainScreen.close()
        // the features an older version had shown as new
        SettingsController.setString("FeatureViewed", "[\"ZONE_SCREEN\"]")
        val main = MainScreen.open()
        assertEquals(FragmentDetail.NEW_FEATURES_DETAIL, ViewModelProvider(main)[NavigationViewModel::class.java].getTopFragmentDetail(main))
        assertTrue(main.findViewById<RecyclerView>(R.id.feature_list).adapter!!.itemCount > 0)
    }

    /**
     * With the driver clear and auto-plotting switched on by the driver service, the device's GPS fixes
     * in a zone the car is not plotted in (Centre, zone 1 of stubs/data/dispatch/web/zones.json) reach the data
     * channel as an auto plot into that zone.
     */
    @Test
    fun gpsFixesInAZoneAreAutoPlotted() {
        MainScreen.open()
        val service = DriverService.get()
        service.status(RalvirexStatus().apply { Status = RalvirexStatus.StatusType.CLEAR })   // working: GPS fixes a second
        service.kmpObserver.updateAutoPlottingState(true)
        val gps = shadowOf(StartHarness.app.getSystemService(LocationManager::class.java))
        val udp = DispatchServer.udp()
        // the handler sends once the zone has differed from the status zone on two of its checks
        assertTrue(StartHarness.pumpUntil(step = 1000) {
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 51.5; longitude = -0.12; accuracy = 10f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            udp.received().any { it.id == DataChannel.M_AUTO_PLOT }
        })
        val plot = udp.received().first { it.id == DataChannel.M_AUTO_PLOT }
        assertEquals(1, ByteBuffer.wrap(plot.data).order(ByteOrder.LITTLE_ENDIAN).getShort(16).toInt())
    }

    /**
     * A camera picture from the overflow menu and a gallery picture from the drawer header reach the web API; the
     * header then shows the new photo, not the add-photo icon. A camera picture taken while the main screen is made
     * again from its saved state reaches it too.
     */
    @Test
    fun picturesAreUploaded() {
        val main = MainScreen.open()
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(main.packageManager).addActivityIfNotPresent(camera)
        shadowOf(main.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE))
        val picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)

        val drawer = main.findViewById<MaterialDrawerSliderView>(R.id.slider_end)
        drawer.onDrawerItemClickListener!!.invoke(View(main), PrimaryDrawerItem().apply { identifier = DrawerItem.UploadPicture.id }, 0)
        val shot = shadowOf(main).nextStartedActivityForResult
        val output = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        main.contentResolver.openOutputStream(output)!!.use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null)
        assertTrue(StartHarness.pumpUntil { "uploadpicture" in uploads() })

        main.findViewById<View>(R.id.change_picture_view).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        val file = temp.newFile("gallery.png").also { f -> f.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertTrue(StartHarness.pumpUntil { "driverimage" in uploads() })
        val upload = ViewModelProvider(main)[MainNetworkViewModel::class.java].uploadDriverImageNetworkCall
        assertTrue(StartHarness.pumpUntil { upload.value?.isSuccess == true })
        StartHarness.pump()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.profile_image).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.profile_icon).visibility)

        drawer.onDrawerItemClickListener!!.invoke(View(main), PrimaryDrawerItem().apply { identifier = DrawerItem.UploadPicture.id }, 0)
        val again = shadowOf(main).nextStartedActivityForResult
        main.contentResolver.openOutputStream(again.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val sent = uploads().count { it == "uploadpicture" }
        shadowOf(MainScreen.recreate(main)).receiveResult(again.intent, Activity.RESULT_OK, null)
        assertTrue(StartHarness.pumpUntil { uploads().count { it == "uploadpicture" } > sent })
    }
}
