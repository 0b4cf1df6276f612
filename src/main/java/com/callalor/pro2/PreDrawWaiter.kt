package com.callalor.pro2

import android.view.ViewTreeObserver

import java.util.concurrent.CountDownLatch

/**
 * Libère le latch au prochain pré-dessin de la vue, puis se retire de
 * l'observateur s'il est encore vivant.
 */
class PreDrawWaiter(
    private val observer: ViewTreeObserver,
    private val done: CountDownLatch,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // One-shot: removal only while the observer is alive, since a dead observer throws
        // IllegalStateException.
        if (observer.isAlive) observer.removeOnPreDrawListener(this)
        done.countDown()
        return true
    }
}
