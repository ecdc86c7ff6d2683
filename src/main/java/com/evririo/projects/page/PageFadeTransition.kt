/*
 * Fades outgoing views out and incoming views in while shared images and view bounds animate, all
 * running together over 300 ms.
 */
package com.evririo.projects.page

import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.TransitionSet
import androidx.transition.Visibility

class PageFadeTransition: TransitionSet() {
    init {
        addTransition(Fade(Fade.OUT).apply { mode = Visibility.MODE_OUT })
        addTransition(ImageTransition())
        addTransition(ChangeBounds())
        addTransition(Fade(Fade.IN).apply { mode = Visibility.MODE_IN })
        duration = 300
        ordering = ORDERING_TOGETHER
    }
}
