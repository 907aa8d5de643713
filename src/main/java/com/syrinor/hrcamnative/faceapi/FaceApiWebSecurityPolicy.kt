/*
 * Decides which WebView pages, assets, origins and permission requests are accepted for the face
 * scanner. Every check requires scheme https, host appassets.androidplatform.net and no explicit
 * port. The page check wants the exact scanner path, the asset check accepts any path under
 * /faceapi/, and the origin check wants an empty path or "/". grantableResources returns video
 * capture only when the origin passes and video capture was requested.
 */
package com.syrinor.hrcamnative.faceapi

import android.net.Uri
import android.webkit.PermissionRequest

object FaceApiWebSecurityPolicy {
    const val TRUSTED_SCHEME = "https"
    const val TRUSTED_HOST = "appassets.androidplatform.net"
    const val SCANNER_URL = "https://appassets.androidplatform.net/faceapi/scanner.html"

    fun isTrustedPage(uri: Uri): Boolean =
        uri.scheme == TRUSTED_SCHEME &&
            uri.host == TRUSTED_HOST &&
            uri.port == -1 &&
            uri.path == "/faceapi/scanner.html"

    fun isTrustedAsset(uri: Uri): Boolean =
        uri.scheme == TRUSTED_SCHEME &&
            uri.host == TRUSTED_HOST &&
            uri.port == -1 &&
            (uri.path ?: "").startsWith("/faceapi/")

    fun isTrustedOrigin(uri: Uri): Boolean =
        uri.scheme == TRUSTED_SCHEME &&
            uri.host == TRUSTED_HOST &&
            uri.port == -1 &&
            (uri.path.isNullOrEmpty() || uri.path == "/")

    fun grantableResources(origin: Uri, requested: Array<String>): Set<String> =
        if (isTrustedOrigin(origin) && PermissionRequest.RESOURCE_VIDEO_CAPTURE in requested) {
            setOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        } else {
            // Any other resources in the request are never granted.
            emptySet()
        }
}
