/*
 * Runs when the WebView reports a requested visual state. If the request id equals the current
 * startup generation, the page is ready and the activity is not finishing, it fades a visible
 * startup panel out over 160 ms. It then hides the panel and restores its alpha so it can be shown
 * again.
 */
package com.cymenix.app

import android.view.View
import android.webkit.WebView

/**
 * 首帧探针：校验 generation 后淡出并隐藏原生启动面板。
 */
class StartupPanelCallback(
    private val activity: MainActivity,
    private val generation: Int,
) : WebView.VisualStateCallback() {
    override fun onComplete(requestId: Long) {
        if (requestId != activity.startupGeneration.toLong() ||
            !activity.pageReady ||
            activity.isFinishing
        ) return
        val panel = activity.startupPanel
        if (panel != null && panel.visibility == View.VISIBLE) {
            panel.animate()
                .alpha(0f)
                .setDuration(160)
                .withEndAction {
                    // 动画结束时若代次已变或页面未就绪，不隐藏面板。
                    if (generation == activity.startupGeneration &&
                        activity.pageReady
                    ) {
                        panel.visibility = View.GONE
                        panel.alpha = 1f
                    }
                }
                .start()
        }
        activity.webView?.invalidate()
    }
}
