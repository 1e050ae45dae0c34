/*
 * Grows or shrinks a view's layout height over the animation, setting the height on each frame and
 * requesting a new layout.
 */
package app.animation

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Animates the height of a view from startHeight by targetHeight
 */
class ExpandAnimation(private val view: View) : Animation() {
    var startHeight = 0
    var targetHeight = 0

    override fun applyTransformation(interpolatedTime: Float, transformation: Transformation) {
        // targetHeight is a change in height, not an end height: start 100, target 50, and a time
        // of 0.5 gives 125.
        view.layoutParams.height = (startHeight + targetHeight * interpolatedTime).toInt()
        view.requestLayout()
    }

    override fun setDuration(durationMillis: Long) {
        super.setDuration(durationMillis)
    }

    override fun willChangeBounds(): Boolean {
        return true
    }
}
