package com.example.musicworldsonline

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import timber.log.Timber

class ChromeClient(private val activity: MainActivity) : WebChromeClient() {
    /**
     * MainActivity's fileChooserLauncher hands the chosen Uris, or null, to uploadMessage.
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        activity.uploadMessage?.onReceiveValue(null)
        activity.uploadMessage = filePathCallback
        activity.fileChooserLauncher.launch(fileChooserParams.createIntent())
        return true
    }

    /**
     * Audio and video calls need the camera and microphone, which the app asks Android for too.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        val resources = request.resources.filter {
            it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
        }
        Timber.d("Запрос разрешений страницы: %s", resources)
        if (resources.isEmpty()) request.deny() else request.grant(resources.toTypedArray())
    }
}
