package app.alveria.ui

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.ShapeDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Display
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.math.roundToInt

/** Density-independent pixels to pixels. */
fun dp(context: Context, value: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics)

@JvmName("dpOf")
fun Context.dp(value: Float): Float = dp(this, value)

/** The same, rounded to whole pixels. */
fun dpi(context: Context, value: Int): Int = dp(context, value.toFloat()).roundToInt()

@JvmName("dpiOf")
fun Context.dpi(value: Int): Int = dpi(this, value)

/**
 * A framed vertical column: [padding] dp inside the frame, and a [gap] dp divider between rows,
 * which lists built inside it can take as their own divider.
 */
fun stack(context: Context, fill: Int, sunken: Boolean, padding: Int, gap: Int): LinearLayout =
    LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        val frame = FramedDrawable(context, fill, sunken)
        background = frame
        val inset = Rect().also { frame.getPadding(it) }
        val extra = dpi(context, padding)
        setPadding(inset.left + extra, inset.top + extra, inset.right + extra, inset.bottom + extra)
        dividerDrawable = ShapeDrawable().apply {
            paint.color = 0
            intrinsicHeight = dpi(context, gap)
        }
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
    }

/** Keeps the scroll bar always shown, with room made for it on the right. */
fun keepScrollBar(view: ScrollView) {
    view.isScrollbarFadingEnabled = false
    view.isVerticalScrollBarEnabled = true
    view.scrollBarStyle = ScrollView.SCROLLBARS_OUTSIDE_OVERLAY
    view.setPadding(view.paddingLeft, view.paddingTop, view.verticalScrollbarWidth, view.paddingBottom)
}

/** The display this activity is shown on. */
fun Activity.displayCompat(): Display? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display
    else @Suppress("DEPRECATION") windowManager.defaultDisplay
