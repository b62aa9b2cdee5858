/*
 * A no-argument callable that grants a WebView PermissionRequest exactly the resources it asked
 * for.
 */
package com.zenvivia.app

import android.webkit.PermissionRequest

/** Gewährt alle angefragten Ressourcen. */
class PermissionGrantAction(private val request: PermissionRequest) : () -> Unit {
    override fun invoke() = request.grant(request.resources)
}
