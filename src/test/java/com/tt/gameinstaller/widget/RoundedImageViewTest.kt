/*
 * Renders RoundedImageView into bitmaps with native graphics and reads single pixels. This checks
 * that corner radii, the oval mode and the border clip or paint the expected spots of a solid blue
 * 100x100 image. It also checks that both screens' cover views carry a placeholder drawable, and
 * that the aspect ratio fills in only a dimension that is not EXACTLY measured.
 */
package com.tt.gameinstaller.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View.MeasureSpec
import com.tt.gameinstaller.R
import com.tt.gameinstaller.TestSystem.context
import com.tt.gameinstaller.ui.HomeActivity
import com.tt.gameinstaller.ui.MultiApkActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RoundedImageViewTest {

    /**
     * A solid blue drawable, measured and laid out at exactly 100x100, so any pixel that is not
     * blue comes from clipping or the border.
     */
    private fun view() = RoundedImageView(context).apply {
        setImageDrawable(ColorDrawable(Color.BLUE))
        measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY))
        layout(0, 0, 100, 100)
    }

    private fun RoundedImageView.render(): Bitmap {
        // A fresh ARGB_8888 bitmap starts fully transparent, so clipped pixels read TRANSPARENT.
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap
    }

    @Test
    fun theCoverImageOfBothLayoutsDrawsItsPlaceholder() {
        for (screen in listOf(HomeActivity::class.java, MultiApkActivity::class.java)) {
            val activity = Robolectric.buildActivity(screen).setup().get()
            assertNotNull(activity.findViewById<RoundedImageView>(R.id.gameCoverIcon).drawable)
        }
    }

    @Test
    fun cornerRadiiClipTheirOwnCorners() {
        val square = view().render()
        assertEquals(Color.BLUE, square.getPixel(0, 0))

        val rounded = view().apply { setCornerRadius(30f) }.render()
        // Pixel (1,1) is about 41 px from the arc centre (30,30), which is beyond the 30 px
        // radius, so it is clipped. Pixel (50,50) is inside.
        assertEquals(Color.TRANSPARENT, rounded.getPixel(1, 1))
        assertEquals(Color.TRANSPARENT, rounded.getPixel(98, 98))
        assertEquals(Color.BLUE, rounded.getPixel(50, 50))

        // The asserts show that the third value rounds the bottom-left corner only.
        val bottomLeft = view().apply { setCornerRadius(0f, 0f, 30f, 0f) }.render()
        assertEquals(Color.TRANSPARENT, bottomLeft.getPixel(1, 98))
        assertEquals(Color.BLUE, bottomLeft.getPixel(98, 98))
        assertEquals(Color.BLUE, bottomLeft.getPixel(1, 1))

        // The asserts show that index 1 selects the top-right corner.
        val topRight = view().apply { setCornerRadius(1, 30f) }.render()
        assertEquals(Color.TRANSPARENT, topRight.getPixel(98, 1))
        assertEquals(Color.BLUE, topRight.getPixel(1, 1))
    }

    @Test
    fun ovalClipsToTheInscribedEllipse() {
        val oval = view().apply { setOval(true) }.render()
        // For the inscribed ellipse of radius 50, (10,10) gives (40/50)²·2 = 1.28 > 1, so it is
        // outside. (50,2) gives (48/50)² ≈ 0.92, so it is inside.
        assertEquals(Color.TRANSPARENT, oval.getPixel(10, 10))
        assertEquals(Color.BLUE, oval.getPixel(50, 2))
    }

    @Test
    fun borderIsDrawnOnTheEdgeInItsColour() {
        val bordered = view().apply {
            setBorderWidth(6f)
            setBorderColor(Color.RED)
        }.render()
        // x=2 lies within the 6 px border band at the left edge.
        assertEquals(Color.RED, bordered.getPixel(2, 50))
        assertEquals(Color.BLUE, bordered.getPixel(50, 50))
    }

    @Test
    fun aspectRatioDerivesTheSideThatIsNotExact() {
        val view = RoundedImageView(context).apply { setAspectRatio(16, 9) }
        view.measure(MeasureSpec.makeMeasureSpec(301, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST))
        // The width is exact at 301, so the height is 301·9/16 ≈ 169.3, which becomes 169.
        assertEquals(169, view.measuredHeight)
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(90, MeasureSpec.EXACTLY))
        // The height is exact at 90, so the width is 90·16/9 = 160.
        assertEquals(160, view.measuredWidth)
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY))
        // When both sides are exact, the ratio is not applied and the height stays at 50.
        assertEquals(50, view.measuredHeight)
    }
}
