/*
 * Checks the app's TextView and EditText on a plain Robolectric activity, outside the app's test
 * base. The tests cover the default font versus a fontFamilyPath from XML, and compound drawables
 * scaled to the line height unless drawablesAutoScaleEnabled is false. They also cover the clear
 * icon in the end slot of an EditText, shown only while the field is focused and not empty, which
 * a tap clears. attrs builds an AttributeSet from attribute id and value pairs, font reads the
 * family name from the shadow typeface, and iconResId reads the resource id of the end drawable,
 * or null when there is none.
 */
package com.telvovia.sipphone.fcchd.ui.views

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import com.telvovia.sipphone.fcchd.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTypeface

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own set-up activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun attrs(vararg values: Pair<Int, String>): AttributeSet =
        Robolectric.buildAttributeSet().apply { values.forEach { addAttribute(it.first, it.second) } }.build()

    private fun font(view: android.widget.TextView) =
        Shadow.extract<ShadowTypeface>(view.typeface).fontDescription.familyName

    private fun iconResId(view: EditText) = view.compoundDrawables[2]?.let { shadowOf(it).createdFromResId }

    @Test
    fun viewsTakeTheDefaultFontUnlessXmlNamesOneAndScaleDrawablesUnlessTurnedOff() {
        // The ".." path names the same file as DEFAULT_FONT but differs as a string, so equality
        // proves the XML value is used as given.
        val other = "fonts/../fonts/neue_haas_unica_normal"
        assertEquals(DEFAULT_FONT, font(TextView(activity)))
        assertEquals(DEFAULT_FONT, font(EditText(activity, attrs())))
        assertEquals(other, font(TextView(activity, attrs(R.attr.fontFamilyPath to other))))
        assertEquals(other, font(EditText(activity, attrs(R.attr.fontFamilyPath to other))))

        val off = attrs(R.attr.drawablesAutoScaleEnabled to "false")
        val views = listOf(TextView(activity), EditText(activity), TextView(activity, off), EditText(activity, off))
        views.forEach { it.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_toast_notification, 0, 0, 0) }
        val iconHeight = activity.getDrawable(R.drawable.ic_toast_notification)!!.intrinsicHeight
        // Auto scaling sizes the icon to the line height; with scaling off it keeps its intrinsic
        // height.
        assertEquals(listOf(views[0].lineHeight, views[1].lineHeight, iconHeight, iconHeight),
            views.map { it.compoundDrawables[0].bounds.height() })
        (views[0] as TextView).setDrawablesAutoScaleEnabled(false)
        // Turning scaling off at runtime restores the intrinsic height on a view that was scaled.
        assertEquals(iconHeight, views[0].compoundDrawables[0].bounds.height())
    }

    @Test
    fun clearIconShowsWhileFocusedAndNotEmptyAndATapOnItClearsTheText() {
        val edit = EditText(activity)
        val plain = EditText(activity, attrs(R.attr.showClearInputButton to "false"))
        val custom = EditText(activity, attrs(R.attr.clearInputIcon to "@drawable/ic_toast_notification",
            R.attr.drawablesAutoScaleEnabled to "false"))
        // The fields are attached to a layout and the looper idles, so focus moves and the views
        // get a nonzero size for the touch below.
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            listOf(edit, plain, custom).forEach { addView(it) }
        })
        shadowOf(Looper.getMainLooper()).idle()

        // Text alone shows no icon; focus shows the default red clear icon, and emptying the field
        // hides it again.
        edit.setText("Ann")
        assertNull(iconResId(edit))
        edit.requestFocus()
        assertEquals(R.drawable.ic_edit_view_clear_red, iconResId(edit))
        edit.setText("")
        assertNull(iconResId(edit))
        edit.setText("Bob")
        plain.setText("Bob")
        plain.requestFocus()
        // Moving focus away hides the icon of edit; plain never shows one, because
        // showClearInputButton is false.
        assertNull(iconResId(edit))
        assertNull(iconResId(plain))
        custom.setText("Bob")
        custom.requestFocus()
        // A custom clearInputIcon is used, and with scaling off it keeps its intrinsic width.
        assertEquals(R.drawable.ic_toast_notification, iconResId(custom))
        assertEquals(activity.getDrawable(R.drawable.ic_toast_notification)!!.intrinsicWidth,
            custom.compoundDrawables[2].bounds.width())

        edit.requestFocus()
        shadowOf(Looper.getMainLooper()).idle()
        // A down and an up 2 px inside the right edge, at half the height, land on the clear icon;
        // the text is cleared, the icon hidden, and the soft keyboard shown.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            edit.dispatchTouchEvent(MotionEvent.obtain(now, now, action, edit.width - 2f, edit.height / 2f, 0))
        }
        assertEquals("", edit.text.toString())
        assertNull(iconResId(edit))
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
    }

    private companion object {
        const val DEFAULT_FONT = "fonts/neue_haas_unica_normal"
    }
}
