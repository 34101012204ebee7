// Stand-in for com.mikepenz.materialdrawer:materialdrawer-iconics 8.x (not served by Maven Central):
// the image holder that draws an Iconics icon in a drawer item.
package com.mikepenz.materialdrawer.iconics

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.mikepenz.iconics.IconicsColor
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.IconicsSize
import com.mikepenz.iconics.typeface.IIcon
import com.mikepenz.materialdrawer.holder.ImageHolder

class IconicsImageHolder(val iicon: IIcon) : ImageHolder() {

    override fun applyTo(imageView: ImageView, tag: String?): Boolean {
        imageView.setImageDrawable(IconicsDrawable(imageView.context, iicon))
        return true
    }

    override fun decideIcon(ctx: Context, iconColor: ColorStateList, tint: Boolean, paddingDp: Int): Drawable? =
        IconicsDrawable(ctx, iicon).color(IconicsColor.colorList(iconColor)).padding(IconicsSize.dp(paddingDp))
}
