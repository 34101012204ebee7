/*
 * Shows a one-line message in a custom bottom bar over whichever activity MainApplication reports
 * as current. show returns silently when there is none. Otherwise make inflates the message layout
 * against the window's root view, wraps it in a BaseTransientBottomBar subclass and sets the text
 * from a string resource id. The bar's own padding and background are removed, and the callback
 * animates the content by scaling it vertically.
 */
package com.ralvirex.driverapp.view

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.google.android.material.snackbar.BaseTransientBottomBar

class MessageSnackBar {

    fun show(string: Int) {

        // No message is shown when no activity is current.
        if (MainApplication.getCurrentActivity() == null){
            return
        }

        val activity = MainApplication.getCurrentActivity()
        val snackBar = SnackBarToDisplay.make(activity!!, string)
        snackBar.show()

    }

    class SnackBarToDisplay private constructor(
        parent: ViewGroup,
        content: View,
        contentViewCallback: com.google.android.material.snackbar.ContentViewCallback
    ) : BaseTransientBottomBar<SnackBarToDisplay>(parent, content, contentViewCallback) {

        companion object {
            fun make(activity: Activity, text: Int): SnackBarToDisplay {
                // The window's root decor view serves as the parent, so the bar is attached over
                // the whole activity rather than to a particular layout.
                val customView = activity.window.decorView.rootView as ViewGroup
                val content =
                    LayoutInflater.from(activity)
                        .inflate(R.layout.mesage_snack_bar, customView, false)
                val callback = ContentViewCallback(content)
                val view = SnackBarToDisplay(customView, content, callback)
                // Clearing the wrapper's padding and background leaves only the inflated layout
                // visible.
                view.view.let { v ->
                    v.setPadding(0, 0, 0, 0)

                    v.findViewById<TextView>(R.id.snackbar_text).setText(text)
                    v.setBackgroundColor(Color.TRANSPARENT)

                }
                // 0 is the value of BaseTransientBottomBar.LENGTH_LONG, so the bar hides itself
                // after the long timeout.
                view.duration = 0

                return view
            }
        }

        private class ContentViewCallback(private val content: View) :
            com.google.android.material.snackbar.ContentViewCallback {

            /**
             * The content starts flat and grows to full height over the bar's own delay and
             * duration. animateContentOut reverses this.
             */
            override fun animateContentIn(delay: Int, duration: Int) {
                content.scaleY = 0f
                ViewCompat.animate(content).scaleY(1f).setDuration(duration.toLong())
                    .setStartDelay(delay.toLong())
            }

            override fun animateContentOut(delay: Int, duration: Int) {
                content.scaleY = 1f
                ViewCompat.animate(content).scaleY(0f).setDuration(duration.toLong())
                    .setStartDelay(delay.toLong())
            }
        }
    }
}
