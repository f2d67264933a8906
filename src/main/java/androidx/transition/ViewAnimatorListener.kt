/*
 * Acts as one animator listener whose reaction is chosen by classId. Id 0 ends a Transition and
 * detaches itself, id 1 resets an ActionBarOverlayLayout's animation state, and id 2 forwards to a
 * ViewPropertyAnimatorListener. target is stored as Any and cast inside each callback, so its type
 * must match the id.
 */
package androidx.transition

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

import androidx.appcompat.widget.ActionBarOverlayLayout
import androidx.core.view.ViewPropertyAnimatorListener

class ViewAnimatorListener : AnimatorListenerAdapter {
    val classId: Byte
    val target: Any

    /**
     * Fixes classId at 2, so every callback is forwarded to listener.
     */
    constructor(listener: ViewPropertyAnimatorListener, view: View) {
        this.classId = 2
        this.target = listener
    }

    override fun onAnimationCancel(animation: Animator) {
        when (classId.toInt()) {
            1 -> {
                val overlay = target as ActionBarOverlayLayout
                overlay.mCurrentActionBarTopAnimator = null
                overlay.mAnimatingForFling = false
            }

            2 -> (target as ViewPropertyAnimatorListener).onAnimationCancel()
            else -> super.onAnimationCancel(animation)
        }
    }

    /**
     * Any id other than 0 or 1 lands in the else branch and casts target to
     * ViewPropertyAnimatorListener.
     */
    override fun onAnimationEnd(animation: Animator) {
        when (classId.toInt()) {
            0 -> {
                (target as Transition).end()
                // Detaching here stops a reused animator from ending the transition a second time.
                animation.removeListener(this)
            }

            1 -> {
                val overlay = target as ActionBarOverlayLayout
                overlay.mCurrentActionBarTopAnimator = null
                overlay.mAnimatingForFling = false
            }

            else -> (target as ViewPropertyAnimatorListener).onAnimationEnd()
        }
    }

    override fun onAnimationStart(animation: Animator) {
        when (classId.toInt()) {
            2 -> (target as ViewPropertyAnimatorListener).onAnimationStart()
            else -> super.onAnimationStart(animation)
        }
    }

    /**
     * The caller must pass a target whose type matches the branches that classId selects.
     */
    constructor(target: Any, classId: Byte) {
        this.classId = classId
        this.target = target
    }
}
