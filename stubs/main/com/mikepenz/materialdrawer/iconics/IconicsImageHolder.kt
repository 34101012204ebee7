// Stand-in for com.mikepenz:materialdrawer-iconics (8.x), which no registry serves: an image holder
// that draws an Iconics font icon, tinted with the drawer's icon colours.
package com.mikepenz.materialdrawer.iconics

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.mikepenz.iconics.IconicsColor
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.IIcon
import com.mikepenz.materialdrawer.holder.ImageHolder

class IconicsImageHolder(val iicon: IIcon) : ImageHolder() {

    override fun applyTo(imageView: ImageView, tag: String?): Boolean {
        imageView.setImageDrawable(IconicsDrawable(imageView.context, iicon))
        return true
    }

    override fun decideIcon(ctx: Context, iconColor: ColorStateList, tint: Boolean, paddingDp: Int): Drawable? {
        val drawable = IconicsDrawable(ctx, iicon)
        if (tint) drawable.color(IconicsColor.colorList(iconColor))
        return drawable
    }
}
