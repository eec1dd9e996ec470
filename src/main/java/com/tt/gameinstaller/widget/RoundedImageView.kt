package com.tt.gameinstaller.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView

import com.tt.gameinstaller.R

/**
 * Rounds or ovals an image by clipping every draw pass to a path and can stroke a border along
 * that path; it can also derive one dimension from an aspect ratio during measuring.
 */
class RoundedImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    companion object {
        const val DEFAULT_RADIUS = 0f
        const val DEFAULT_BORDER_WIDTH = 0f
    }

    // Order: top-left, top-right, bottom-left, bottom-right
    private val cornerRadii = floatArrayOf(0f, 0f, 0f, 0f)
    /**
     * Resolved against the current drawable state into borderPaint, so state lists can change the
     * border color on press or focus.
     */
    private var borderColor = ColorStateList.valueOf(Color.TRANSPARENT)
    /**
     * Both ratio parts stay at -1 unless each is positive, and then onMeasure applies no ratio.
     */
    private var aspectRatioX = -1
    private var aspectRatioY = -1

    /**
     * Rects and paths are reused fields, rebuilt in updateRects, so nothing is allocated inside
     * draw.
     */
    private val drawableRect = RectF()
    private val borderRect = RectF()
    private val clipPath = Path()
    private val borderPath = Path()
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var borderWidth = 0f
    private var isOval = false

    /**
     * Attribute values are written to the fields directly, apart from the radii, and the paint is
     * then synced once from them.
     */
    init {
        setScaleType(ScaleType.FIT_CENTER)
        borderPaint.style = Paint.Style.STROKE

        attrs?.let {
            val styledAttributes = context.obtainStyledAttributes(it,
                R.styleable.RoundedImageView, defStyleAttr, 0)
            try {
                aspectRatioX = styledAttributes.getInt(
                    R.styleable.RoundedImageView_riv_ratioX, -1)
                aspectRatioY = styledAttributes.getInt(
                    R.styleable.RoundedImageView_riv_ratioY, -1)
                val commonRadius = styledAttributes.getDimension(
                    R.styleable.RoundedImageView_riv_cornerRadius, DEFAULT_RADIUS)
                // A positive shared radius overrides all four per-corner attributes, while zero or
                // an absent value falls back to reading each corner on its own.
                if (commonRadius > 0f) {
                    setCornerRadius(commonRadius, commonRadius, commonRadius,
                        commonRadius)
                } else {
                    setCornerRadius(
                        styledAttributes.getDimension(
                            R.styleable.RoundedImageView_riv_cornerRadiusTopLeft,
                            DEFAULT_RADIUS),
                        styledAttributes.getDimension(
                            R.styleable.RoundedImageView_riv_cornerRadiusTopRight,
                            DEFAULT_RADIUS),
                        styledAttributes.getDimension(
                            R.styleable.RoundedImageView_riv_cornerRadiusBottomLeft,
                            DEFAULT_RADIUS),
                        styledAttributes.getDimension(
                            R.styleable.RoundedImageView_riv_cornerRadiusBottomRight,
                            DEFAULT_RADIUS))
                }

                borderWidth = styledAttributes.getDimension(
                    R.styleable.RoundedImageView_riv_borderWidth,
                    DEFAULT_BORDER_WIDTH)
                borderColor = ColorStateList.valueOf(styledAttributes.getColor(
                    R.styleable.RoundedImageView_riv_borderColor, Color.TRANSPARENT))

                isOval = styledAttributes.getBoolean(
                    R.styleable.RoundedImageView_riv_isOval, false)
            } finally {
                styledAttributes.recycle()
            }
        }
        // Runs even without attrs, so the paint gets its stroke width and color resolved from the
        // defaults.
        updateBorderPaint()
    }

    fun getAspectRatioX(): Int = aspectRatioX

    fun getAspectRatioY(): Int = aspectRatioY

    /**
     * Must run after any change to borderWidth, borderColor or the drawable state, because draw
     * only reads borderPaint.
     */
    private fun updateBorderPaint() {
        borderPaint.strokeWidth = borderWidth
        borderPaint.color = borderColor.getColorForState(drawableState,
            borderColor.defaultColor)
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        updateBorderPaint()
        invalidate()
    }

    /**
     * A null scale type becomes FIT_CENTER, and invalidation happens only when the type actually
     * changes.
     */
    override fun setScaleType(scaleType: ScaleType?) {
        val scaleTypeToUse = scaleType ?: ScaleType.FIT_CENTER
        if (getScaleType() != scaleTypeToUse) {
            super.setScaleType(scaleTypeToUse)
            invalidate()
        }
    }

    /**
     * A non-positive part in either argument turns ratio sizing off for both, and requestLayout
     * makes onMeasure run again.
     */
    fun setAspectRatio(ratioX: Int, ratioY: Int) {
        if (ratioX > 0 && ratioY > 0) {
            aspectRatioX = ratioX
            aspectRatioY = ratioY
        } else {
            aspectRatioX = -1
            aspectRatioY = -1
        }
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)

        var widthToUse = widthMeasureSpec
        var heightToUse = heightMeasureSpec
        // Only one side being EXACTLY triggers the ratio; if both or neither are exact, the specs
        // pass through unchanged.
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            if (widthMode == View.MeasureSpec.EXACTLY &&
                heightMode != View.MeasureSpec.EXACTLY) {
                // With an exact width of 300 and a 16:9 ratio, the height becomes 300 * 9 / 16 =
                // 168, because integer division drops the fraction.
                heightToUse = View.MeasureSpec.makeMeasureSpec(widthSize * aspectRatioY / aspectRatioX,
                    View.MeasureSpec.EXACTLY)
            } else if (heightMode == View.MeasureSpec.EXACTLY &&
                widthMode != View.MeasureSpec.EXACTLY) {
                widthToUse = View.MeasureSpec.makeMeasureSpec(heightSize * aspectRatioX / aspectRatioY,
                    View.MeasureSpec.EXACTLY)
            }
        }
        super.onMeasure(widthToUse, heightToUse)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int,
                               oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // Paths depend on the final size, so they are rebuilt here rather than in draw.
        updateRects(width, height)
    }

    private fun updateRects(width: Int, height: Int) {
        // A stroke is centered on its path, so moving the border in by half its width keeps it
        // inside the view. With width 4 on a 100x100 view the rect spans 2 to 98 and the stroke
        // covers 0 to 100.
        val borderInset = borderWidth / 2f
        drawableRect.set(0f, 0f, width.toFloat(), height.toFloat())
        borderRect.set(borderInset, borderInset, width - borderInset,
            height - borderInset)
        clipPath.reset()
        borderPath.reset()
        if (isOval) {
            clipPath.addOval(drawableRect, Path.Direction.CW)
            if (borderWidth > 0f) {
                borderPath.addOval(borderRect, Path.Direction.CW)
            }
        } else {
            // Path.addRoundRect takes x and y pairs clockwise from top-left, ending at
            // bottom-right then bottom-left, so index 3 is placed before index 2 here.
            val radii = floatArrayOf(
                cornerRadii[0],
                cornerRadii[0],
                cornerRadii[1],
                cornerRadii[1],
                cornerRadii[3],
                cornerRadii[3],
                cornerRadii[2],
                cornerRadii[2])
            clipPath.addRoundRect(drawableRect, radii, Path.Direction.CW)
            if (borderWidth > 0f) {
                borderPath.addRoundRect(borderRect, radii, Path.Direction.CW)
            }
        }
    }

    /**
     * Clipping in draw rather than onDraw also clips the background. The border is stroked after
     * super.draw so it sits on top of the image, and restoreToCount removes the clip for whatever
     * draws afterward.
     */
    override fun draw(canvas: Canvas) {
        val saveCount = canvas.save()
        if (!clipPath.isEmpty) {
            canvas.clipPath(clipPath)
        }
        super.draw(canvas)
        if (borderWidth > 0f && !borderPath.isEmpty) {
            canvas.drawPath(borderPath, borderPaint)
        }
        canvas.restoreToCount(saveCount)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

    /**
     * Returns the largest of the four radii, so mixed corners report only their maximum.
     */
    fun getCornerRadius(): Float {
        var max = 0f
        for (radius in cornerRadii) {
            if (radius > max) {
                max = radius
            }
        }
        return max
    }

    fun setCornerRadius(radius: Float) {
        setCornerRadius(radius, radius, radius, radius)
    }

    /**
     * Identical values return early, which avoids rebuilding paths and redrawing.
     */
    fun setCornerRadius(topLeft: Float, topRight: Float, bottomLeft: Float,
                        bottomRight: Float) {
        if (cornerRadii[0] == topLeft &&
            cornerRadii[1] == topRight &&
            cornerRadii[2] == bottomLeft &&
            cornerRadii[3] == bottomRight) {
            return
        }
        cornerRadii[0] = topLeft
        cornerRadii[1] = topRight
        cornerRadii[2] = bottomLeft
        cornerRadii[3] = bottomRight
        // Uses the current size; before layout this is 0 x 0, and onSizeChanged rebuilds the paths
        // once a real size arrives.
        updateRects(width, height)
        invalidate()
    }

    fun setCornerRadiusDimen(resId: Int) {
        setCornerRadius(resources.getDimension(resId))
    }

    fun setCornerRadiusDimen(corner: Int, resId: Int) {
        setCornerRadius(corner, resources.getDimension(resId))
    }

    /**
     * Corner indexes follow cornerRadii order (0 top-left, 1 top-right, 2 bottom-left, 3
     * bottom-right). Out-of-range indexes and unchanged values are ignored.
     */
    fun setCornerRadius(corner: Int, radius: Float) {
        if (corner < 0 || corner >= cornerRadii.size ||
            cornerRadii[corner] == radius) {
            return
        }
        cornerRadii[corner] = radius
        updateRects(width, height)
        invalidate()
    }

    fun getBorderWidth(): Float = borderWidth

    fun setBorderWidth(width: Float) {
        if (borderWidth == width) {
            return
        }
        borderWidth = width
        // The parameter named width shadows the view property, so getWidth() is called explicitly
        // here. Both the rects and the paint depend on the border width.
        updateRects(getWidth(), height)
        updateBorderPaint()
        invalidate()
    }

    fun setBorderWidthRes(resId: Int) {
        setBorderWidth(resources.getDimension(resId))
    }

    @ColorInt
    fun getBorderColor(): Int = borderColor.defaultColor

    fun setBorderColor(@ColorInt color: Int) {
        setBorderColor(ColorStateList.valueOf(color))
    }

    /**
     * Null becomes a transparent list, which effectively hides the border without touching its
     * width.
     */
    fun setBorderColor(color: ColorStateList?) {
        val colorToUse = color ?: ColorStateList.valueOf(Color.TRANSPARENT)
        if (borderColor == colorToUse) {
            return
        }
        borderColor = colorToUse
        updateBorderPaint()
        invalidate()
    }

    fun isOval(): Boolean = isOval

    /**
     * Switching shapes needs the paths rebuilt, since oval and rounded-rect paths are built on
     * different branches of updateRects.
     */
    fun setOval(oval: Boolean) {
        if (isOval == oval) {
            return
        }
        isOval = oval
        updateRects(width, height)
        invalidate()
    }

}
