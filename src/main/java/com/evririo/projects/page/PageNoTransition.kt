/*
 * Captures no values and supplies no animator, so changes using it happen at once without
 * animation.
 */
package com.evririo.projects.page

import androidx.transition.Transition
import androidx.transition.TransitionValues

class PageNoTransition: Transition() {
    override fun captureStartValues(transitionValues: TransitionValues) {}
    override fun captureEndValues(transitionValues: TransitionValues) {}
}
