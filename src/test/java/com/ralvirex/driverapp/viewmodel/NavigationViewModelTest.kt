package com.ralvirex.driverapp.viewmodel

import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.OnBackPressedListener
import com.ralvirex.driverapp.interfaces.OnBackProvider
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Job 14: the main screen's back stack of screens, read from the fragment manager, and the back
 * rules of the screens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NavigationViewModelTest {

    class Host : FragmentActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply {
                addView(FrameLayout(this@Host).apply { id = R.id.fHomeFragment })
                addView(FrameLayout(this@Host).apply { id = R.id.fExtraFragment })
            })
        }
    }

    class Screen : Fragment(), OnBackPressedListener {
        var consumeBack = false
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(requireContext())
        override fun onBackPressed() = consumeBack
    }

    private class Provider(val activity: FragmentActivity) : OnBackProvider {
        val removed = ArrayList<FragmentDetail>()
        override fun getFragment(tag: String?): Fragment? = activity.supportFragmentManager.findFragmentByTag(tag)
        override fun popFragment() {}
        override fun removeFragment(fragment: FragmentDetail) { removed.add(fragment) }
        override fun removeFragment(fragment: FragmentDetail, isImmediate: Boolean) { removed.add(fragment) }
        override fun getMainFragment(): BaseFragment? = null
        override fun setDrawerItemSelected() {}
        override fun hideHelpWebDetail() {}
        override fun hidePrebookingsAssignedDetails() {}
    }

    private fun show(activity: FragmentActivity, detail: FragmentDetail): Screen {
        val screen = Screen()
        activity.supportFragmentManager.beginTransaction().add(detail.viewId, screen, detail.tag).commitNow()
        return screen
    }

    @Test
    fun topScreenIsTheLastOpenedAndBackLeavesItUnlessItConsumesThePress() {
        val activity = Robolectric.buildActivity(Host::class.java).setup().get()
        val navigation = NavigationViewModel()
        assertNull(navigation.getTopFragmentDetail(activity))

        show(activity, FragmentDetail.HOME_DETAIL)
        val messages = show(activity, FragmentDetail.MESSAGE_CENTRE_DETAIL)
        assertEquals(FragmentDetail.MESSAGE_CENTRE_DETAIL, navigation.getTopFragmentDetail(activity))
        assertEquals(FragmentDetail.HOME_DETAIL, navigation.getSecondTopFragmentDetail(activity))
        assertTrue(navigation.isFragmentOpen(activity, navigation.fragmentListOfItemsToHideOnBack))

        // A screen consuming the press stays; otherwise back removes it.
        val provider = Provider(activity)
        val fragmentManager = activity.supportFragmentManager
        messages.consumeBack = true
        assertFalse(FragmentDetail.MESSAGE_CENTRE_DETAIL.onBack(fragmentManager, provider, false))
        messages.consumeBack = false
        assertTrue(FragmentDetail.MESSAGE_CENTRE_DETAIL.onBack(fragmentManager, provider, false))
        FragmentDetail.MESSAGE_CENTRE_DETAIL.onNavigateBack(provider)
        assertEquals(listOf(FragmentDetail.MESSAGE_CENTRE_DETAIL), provider.removed)

        // Home is never left by back, and an offer over it becomes the top screen.
        assertFalse(FragmentDetail.HOME_DETAIL.onBack(fragmentManager, provider, false))
        show(activity, FragmentDetail.JOB_OFFER_DETAIL)
        assertTrue(navigation.isTopFragment(activity, FragmentDetail.JOB_OFFER_DETAIL))
        assertFalse(FragmentDetail.JOB_OFFER_DETAIL.onBack(fragmentManager, provider, false))
    }
}
