/*
 * Adapts animator callbacks to three owners, chosen by `$r8$classId`. With 0 it ends a Transition,
 * with 1 it resets an ActionBarOverlayLayout's animation state, and with 2 it forwards start, end
 * and cancel events to a ViewPropertyAnimatorListener.
 */
package androidx.transition

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import androidx.appcompat.widget.ActionBarOverlayLayout
import androidx.core.view.ViewPropertyAnimatorListener

class `Transition$3` (@JvmField val `this$0`: Any, @JvmField val `$r8$classId`: Byte) : AnimatorListenerAdapter () {
    override fun onAnimationEnd (animation: Animator) { when (`$r8$classId`) {
        (0.toByte ()) -> { (`this$0` as Transition).end (); animation.removeListener (this) }

        (1.toByte ()) -> (`this$0` as ActionBarOverlayLayout).run { mCurrentActionBarTopAnimator = null; mAnimatingForFling = false }

        else -> (`this$0` as ViewPropertyAnimatorListener).onAnimationEnd ()
    } }

    override fun onAnimationCancel (animation: Animator) { when (`$r8$classId`) {
        (1.toByte ()) -> (`this$0` as ActionBarOverlayLayout).run { mCurrentActionBarTopAnimator = null; mAnimatingForFling = false }

        (2.toByte ()) -> (`this$0` as ViewPropertyAnimatorListener).onAnimationCancel ()

        else -> super.onAnimationCancel (animation)
    } }

    override fun onAnimationStart (animation: Animator) { when (`$r8$classId`) {
        (2.toByte ()) -> (`this$0` as ViewPropertyAnimatorListener).onAnimationStart ()

        else -> super.onAnimationStart (animation)
    } }

    /**
     * Always uses id 2, which means forwarding to the listener. The view is not stored.
     */
    constructor (listener: ViewPropertyAnimatorListener, view: View) : this (listener, 2.toByte ())
}
