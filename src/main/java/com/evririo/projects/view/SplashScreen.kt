/*
 * Plays a one-shot splash animation over a container. start attaches the view full-size and fades
 * it in, and that fade's end action reveals the right-hand logo text and divider. A delayed
 * callback then fades the logo group and slides the whole view upward, and the slide's end action
 * fades it out and detaches it. Each step runs only after the previous animation ends. endBounds
 * is the shared state: start records the target view's size and animateOut uses its height. The
 * listener hears onStart, onStartTranslate and onComplete in that order.
 */
package com.evririo.projects.view

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.evririo.kutils.EasingInterpolator
import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.resolveThemeColor
import com.evririo.projects.R

class SplashScreen(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Holds the target view's size, filled after a layout pass by start; animateOut reads only its
     * height.
     */
    private val endBounds = Rect()

    var animationListener: SplashAnimationListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        // This boolean resource picks the normal or inverse secondary text color, which both the
        // logo text and the divider then use.
        val lightSplashScreen = resources.getBoolean(com.evririo.projects.vanoord.R.bool.light_splash_screen)

        val attr =
            if (lightSplashScreen) android.R.attr.textColorSecondary else android.R.attr.textColorSecondaryInverse
        val color = context.resolveThemeColor(attr)
        findViewById<TextView>(R.id.splash_logo_right).setTextColor(color)

        findViewById<View>(R.id.splash_logo_divider).setBackgroundColor(color)
    }

    /**
     * Layers are turned on before the animation in start and turned off in finish after the last
     * fade.
     */
    private fun setLayers() {
        findViewById<ImageView>(R.id.splash_logo_left).setLayerType(LAYER_TYPE_HARDWARE, null)
        findViewById<View>(R.id.splash_logo_divider).setLayerType(LAYER_TYPE_HARDWARE, null)
        findViewById<TextView>(R.id.splash_logo_right).setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    private fun clearLayers() {
        findViewById<ImageView>(R.id.splash_logo_left).setLayerType(LAYER_TYPE_NONE, null)
        findViewById<View>(R.id.splash_logo_divider).setLayerType(LAYER_TYPE_NONE, null)
        findViewById<TextView>(R.id.splash_logo_right).setLayerType(LAYER_TYPE_NONE, null)
    }

    fun setSplashText(title: String) {
        findViewById<TextView>(R.id.splash_logo_right).text = title
    }

    fun start(container: ViewGroup, targetView: View, transparent: Boolean = false) {
        isClickable = true
        isFocusable = true

        setLayers()
        // With transparent set, the view starts invisible and fades in. Otherwise it is already
        // opaque, but the alpha animation still runs and its end action starts the next step.
        alpha = if (transparent) 0f else 1f
        container.addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        animate().alpha(1f).withEndAction {
            showRightLogo()
        }

        // Posted so it runs after layout, when targetView has a width and height.
        post {
            endBounds.set(0, 0, targetView.width, targetView.height)
        }

        animationListener?.onStart()
    }

    private fun showRightLogo() {
        val container = findViewById<LinearLayout>(R.id.splash_logo_container)

        container.layoutTransition.apply {
            setDuration(LayoutTransition.APPEARING, 300L)
            setDuration(LayoutTransition.CHANGE_APPEARING, 500L)
            setInterpolator(
                LayoutTransition.CHANGE_APPEARING,
                EasingInterpolator(
                    EasingInterpolator.EaseCurve.EXPO,
                    EasingInterpolator.EaseType.IN_OUT
                )
            )
        }

        // The text starts 40dp low and slides to 0 after 250ms, while the container's layout
        // transition animates the newly visible views.
        findViewById<TextView>(R.id.splash_logo_right).translationY = 40f.dp
        findViewById<TextView>(R.id.splash_logo_right).animate().apply {
            setInterpolator(
                EasingInterpolator(
                    EasingInterpolator.EaseCurve.QUAD,
                    EasingInterpolator.EaseType.OUT
                )
            )
            startDelay = 250L
            translationY(0f)
            setDuration(350L)
            start()
        }

        findViewById<View>(R.id.splash_logo_divider).visibility = View.VISIBLE
        findViewById<TextView>(R.id.splash_logo_right).visibility = View.VISIBLE

        // The logo is held for one second before the exit starts.
        postDelayed({
            animateOut()
        }, 1000L)
    }

    private fun animateOut() {
        animationListener?.onStartTranslate()
        val container = findViewById<LinearLayout>(R.id.splash_logo_container)
        container.animate().apply {
            setDuration(340L)
            startDelay = 100L
            alpha(0f)
        }

        animate().apply {
            setDuration(700L)
            setInterpolator(
                EasingInterpolator(
                    EasingInterpolator.EaseCurve.EXPO,
                    EasingInterpolator.EaseType.IN_OUT
                )
            )
            // Moves up by the splash height minus the target height. For example, a 1920px splash
            // and a 168px target give -1752, so only a 168px strip stays on screen at the top.
            translationY(-(height - endBounds.height()).toFloat())
        }.withEndAction {
            finish()
        }
    }

    private fun finish() {
        // start made the view clickable and focusable; both are reset here, after the fade ends
        // and before the view removes itself.
        animate().alpha(0f).withEndAction {
            isClickable = false
            isFocusable = false
            clearLayers()
            animationListener?.onComplete()
            (parent as? ViewGroup)?.removeView(this)
        }
    }

    interface SplashAnimationListener {
        fun onStart() {

        }

        /**
         * This is the only callback with no default body, so every implementer must supply it.
         */
        fun onStartTranslate()

        fun onComplete() {

        }
    }
}
