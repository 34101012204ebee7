/*
 * Loads an image URL into an ImageView with Picasso, scaled to fit inside the view, and shows a
 * spinning progress drawable as the placeholder until the image arrives.
 */
package com.ralvirex.driverapp.util

import android.widget.ImageView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.ralvirex.driverapp.R
import com.squareup.picasso.Picasso

/**
 * Extension functions around views.
 */
fun ImageView.loadImage(url: String?) {
    val pd = CircularProgressDrawable(context)
    pd.setBackgroundColor(context.getColor(R.color.white))
    pd.strokeWidth = 5f
    pd.centerRadius = 30f

    pd.setColorSchemeColors(context.getColor(R.color.accent))

    // The drawable only animates while it is the placeholder if it has been started.
    pd.start()

    try {
        Picasso.get().load(url).fit().centerInside().placeholder(pd).into(this)
    } catch (e: java.lang.Exception) {
        // image loading failures are ignored
    }
}
