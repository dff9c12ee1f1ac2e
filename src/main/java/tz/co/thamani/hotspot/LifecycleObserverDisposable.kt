package tz.co.thamani.hotspot

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the lifecycle observer when the composable is disposed. */
private class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this removal, the observer would stay registered on the owner's lifecycle after the
     * composable is disposed.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
