package com.ralvirex.driverapp.offers

import android.app.Activity
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.interrupt.BaseInterrupt.InterruptTags
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.start.StartWalker
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The main screen reached from the app's start, as AppStartRun reaches it (answers from start/answers.properties). */
object MainScreen {
    private val opened = mutableListOf<ActivityController<out Activity>>()

    /** [beforeMain] runs once the start-up has asked for the main screen, before the main screen is created. */
    fun open(beforeMain: () -> Unit = {}): MainActivity = open(false, beforeMain)

    /** The main screen reached with the start-up answered by touching the screen. */
    fun openByTouch(): MainActivity = open(true) {}

    private fun open(touch: Boolean, beforeMain: () -> Unit): MainActivity {
        StartHarness.startStandIns()
        StartHarness.grantPermissions()
        val splashController = StartHarness.launch().also { opened += it }
        val splash = splashController.get()
        val walker = StartWalker.load().also { it.touch = touch }
        check(walker.walk(splash, 180_000) { walker.openedMain(splash) }) { "the start-up did not open the main screen: " + walker.texts(splash.window.decorView) }
        beforeMain()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).peekNextStartedActivity())
            .also { opened += it }.setup().get()
        StartHarness.pump(1000)
        return main
    }

    /** The driver leaves the app and comes back to [main], which is paused and resumed as a device does it. */
    fun leaveAndReturn(main: MainActivity) {
        opened.single { it.get() === main }.pause().resume()
        StartHarness.pump()
    }

    /** [main] made anew from its saved state, as turning the phone does; returns the new main screen. */
    fun recreate(main: MainActivity): MainActivity {
        val controller = opened.single { it.get() === main }.recreate()
        StartHarness.pump()
        return controller.get() as MainActivity
    }

    /** A click on an entry of the right-hand (overflow) drawer, as the drawer reports it. */
    fun overflowClick(main: MainActivity, item: DrawerItem) {
        val drawer = main.findViewById<MaterialDrawerSliderView>(R.id.slider_end)
        val entry = PrimaryDrawerItem().apply { identifier = item.id }
        drawer.onDrawerItemClickListener!!.invoke(View(main), entry, 0)
        StartHarness.pump()
    }

    /** A click on an entry of the left-hand (navigation) drawer, as the drawer reports it to the entry. */
    fun drawerClick(main: MainActivity, item: DrawerItem) {
        val drawer = main.findViewById<MaterialDrawerSliderView>(R.id.slider_start).adapter
        val position = drawer.getPosition(item.id)
        check(position >= 0) { "the drawer shows no $item" }
        drawer.onClickListener!!.invoke(View(main), drawer.getAdapter(position)!!, drawer.getItem(position)!!, position)
        StartHarness.pump()
    }

    /** The dialog the main screen shows under [tag]. */
    fun dialog(main: MainActivity, tag: InterruptTags) =
        (main.supportFragmentManager.findFragmentByTag(tag.name) as DialogFragment).dialog as MaterialDialog

    /** Each row of [list], bound by its adapter as the list shows it. */
    fun rows(list: RecyclerView): List<View> {
        @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { i -> adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView }
    }

    /**
     * Closes the activities [open] started, as the driver leaving the app does: the app's static controllers
     * let go of them, so the next test's start-up (a new app in the same process) does not reach them.
     */
    fun close() {
        val all = opened.asReversed().toList()
        opened.clear()
        all.forEach { it.pause().stop().destroy() }
    }
}
