package com.ralvirex.driverapp.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mikepenz.iconics.view.IconicsTextView
import com.ralvirex.driverapp.util.MaterialListItem

/**
 * One command row of a sheet: a coloured icon and a label; tapping the row runs the item's
 * action. The icon is an Iconics text such as "{gmi_help}" held in a string resource.
 */
class MaterialListItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    item: MaterialListItem? = null
) : LinearLayout(context, attrs) {

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding / 2, padding, padding / 2)
        isClickable = true

        if (item != null) {
            val icon = IconicsTextView(context).apply {
                setText(item.iconId)
                setTextColor(ContextCompat.getColor(context, item.iconColour))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            }
            addView(icon)

            val label = TextView(context).apply {
                setText(item.stringId)
                setPadding(padding, 0, 0, 0)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            }
            addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

            setOnClickListener { item.runnable() }
        }
    }
}
