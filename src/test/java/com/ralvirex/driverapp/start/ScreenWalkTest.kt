package com.ralvirex.driverapp.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ScrollView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartWalker.Companion.tap
import com.ralvirex.driverapp.viewmodel.NavigationViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app on a phone of 360 x 740 dp, walked from its first screen by touch alone. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class ScreenWalkTest {

    @After
    fun close() = MainScreen.close()

    /**
     * Each control a driver can touch under [scope] shows more than 0 px on the screen, and a touch on its
     * middle reaches it rather than a view over it; a list or a scrolling view scrolls its controls into view.
     */
    private fun checkControls(scope: View) {
        val root = scope.rootView
        fun visit(view: View, scrolled: Boolean) {
            if (!view.isShown) return
            val name = runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault(view.javaClass.simpleName)
            val shown = Rect()
            val onScreen = view.getGlobalVisibleRect(shown) && !shown.isEmpty
            val scroller = view is RecyclerView || view is ScrollView || view is NestedScrollView
            if (view.isClickable || (scroller && view is ViewGroup && view.childCount > 0)) {
                assertTrue("$name is 0 px or off the screen", onScreen || scrolled)
            }
            if (view.isClickable && onScreen) {
                val hit = touched(root, shown.centerX(), shown.centerY())
                assertTrue("a touch on $name reaches ${hit?.javaClass?.simpleName}", hit === view || hit?.parents()?.contains(view) == true)
            }
            if (view is ViewGroup) view.children.forEach { visit(it, scrolled || scroller) }
        }
        visit(scope, false)
    }

    /** The view a touch at ([x], [y]) reaches: the topmost clickable one there, children over their parent. */
    private fun touched(view: View, x: Int, y: Int): View? {
        val shown = Rect()
        if (!view.isShown || !view.getGlobalVisibleRect(shown) || !shown.contains(x, y)) return null
        if (view is ViewGroup) view.children.sortedBy { it.z }.toList().asReversed().forEach { child -> touched(child, x, y)?.let { return it } }
        return view.takeIf { it.isClickable || it.isLongClickable }
    }

    private fun View.parents() = generateSequence(parent as? View) { it.parent as? View }

    /** Half a second of frames drawn, as a device draws them: a drawer slides in as it is drawn. */
    private fun frames(root: View) {
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        repeat(30) {
            StartHarness.pump(16)
            root.draw(canvas)
        }
    }

    /** The innermost view under [root] that a touch clicks and that shows [text]. */
    private fun entry(root: View, text: String): View {
        val walker = StartWalker.load()
        var found: View? = null
        fun visit(view: View) {
            if (view.isClickable && text in walker.texts(view)) found = view
            if (view is ViewGroup) view.children.forEach(::visit)
        }
        visit(root)
        return found ?: error("nothing shows $text")
    }

    private fun shown(main: MainActivity, detail: FragmentDetail) = main.supportFragmentManager.findFragmentByTag(detail.tag)!!.requireView()

    private fun top(main: MainActivity) = ViewModelProvider(main)[NavigationViewModel::class.java].getTopFragmentDetail(main)

    /**
     * Sign-in, the home screen's tabs, the navigation drawer and a screen it opens, the messages and the
     * commands drawer: each control on the way is reached by a touch.
     */
    @Test
    fun everyWayInIsReachedByTouch() {
        // The home screen's tabs show with the active bids feature, from web API version 75.
        StartHarness.startStandIns { addProperty("features", DriverSettings.Features.ACTIVE_BID.value) }.system().addProperty("apiVersion", 75)
        val main = MainScreen.openByTouch()
        val root = main.window.decorView
        /** A touch on [control] opens the [detail] screen, whose controls are checked; back returns home. */
        fun opensAndReturns(control: View, detail: FragmentDetail) {
            tap(control)
            frames(root)
            assertEquals(detail, top(main))
            checkControls(shown(main, detail))
            main.onBackPressed()
            frames(root)
            assertEquals(FragmentDetail.HOME_DETAIL, top(main))
        }

        checkControls(root)

        val tabs = main.findViewById<TabLayout>(R.id.tab_manager)
        for (i in (0 until tabs.tabCount).reversed()) {
            tap(tabs.getTabAt(i)!!.view)
            assertEquals(i, tabs.selectedTabPosition)
            checkControls(root)
        }

        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        val toolbar = main.findViewById<Toolbar>(R.id.fMainActionBar)
        tap(toolbar.children.first { it is ImageButton })
        frames(root)
        assertTrue("the navigation drawer opens", drawer.isDrawerVisible(GravityCompat.START))
        val slider = main.findViewById<MaterialDrawerSliderView>(R.id.slider_start)
        checkControls(slider)
        opensAndReturns(entry(slider, main.getString(R.string.whats_new)), FragmentDetail.WHATS_NEW_WEB_DETAIL)
        opensAndReturns(main.findViewById(R.id.messages), FragmentDetail.MESSAGE_CENTRE_DETAIL)

        tap(main.findViewById(R.id.overflow))
        frames(root)
        assertTrue("the commands drawer opens", drawer.isDrawerVisible(GravityCompat.END))
        checkControls(main.findViewById(R.id.slider_end))
    }
}
