/*
 * Detaches a lifecycle observer from its owner when a Compose disposable effect ends.
 */
package com.alnevex.sync.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AccessibilityDisposable(private val owner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
        // Once removed, the observer receives no further lifecycle events after the effect leaves
        // composition.
        owner.lifecycle.removeObserver(observer)
    }
}
