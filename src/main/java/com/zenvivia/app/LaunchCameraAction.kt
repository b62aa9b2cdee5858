/*
 * A no-argument callable that simply calls activity.launchCamera().
 */
package com.zenvivia.app

/** Startet die Kamera. */
class LaunchCameraAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.launchCamera()
}
