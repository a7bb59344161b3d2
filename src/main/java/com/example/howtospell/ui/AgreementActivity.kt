/*
 * Shows a web page named in the launching intent inside a WebView, with a title bar and back,
 * forward and close buttons. The title falls back to the URL when empty, and a blank URL finishes
 * the activity before anything loads. Back and forward step through the WebView history, and their
 * enabled state and opacity are refreshed when loading starts and after every page finishes.
 */
package com.example.howtospell.ui

import android.app.Activity
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import com.example.howtospell.R

class AgreementActivity : Activity() {

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_URL = "url"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        // Missing extras become empty strings, so the blank checks below cover both absent and
        // empty values.
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()

        findViewById<TextView>(R.id.tv_title).text = if (title.isBlank()) url else title
        findViewById<TextView>(R.id.tv_remark).text = url
        findViewById<ImageButton>(R.id.btn_close).setOnClickListener { finish() }

        val web = findViewById<WebView>(R.id.web)
        val settings = web.settings

        // 允许JS
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true

        // 可选：缓存策略
        settings.cacheMode = WebSettings.LOAD_DEFAULT

        // 隐藏缩放控件
        settings.builtInZoomControls = false
        settings.displayZoomControls = false

        // 可选：限制文字显示尺寸，避免系统字体设置导致页面忽大忽小
        settings.textZoom = 100

        // 获取导航按钮并绑定点击事件
        val btnBack = findViewById<ImageButton>(R.id.btn_back)
        val btnForward = findViewById<ImageButton>(R.id.btn_forward)

        btnBack.setOnClickListener {
            if (web.canGoBack()) {
                web.goBack()
            }
        }

        btnForward.setOnClickListener {
            if (web.canGoForward()) {
                web.goForward()
            }
        }

        // 设置 WebViewClient，页面加载完成后更新按钮状态
        web.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load every link itself, so navigation stays in its
            // own history for the back and forward buttons.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return false
            }

            // 页面加载完成后，更新按钮的可点击状态
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                updateNavButtons(btnBack, web, btnForward)
            }
        }

        // Checked only after the views are wired; with no URL the activity closes without loading.
        if (url.isBlank()) {
            finish()
            return
        }
        web.loadUrl(url)

        // 初始化按钮状态，保证进入页面时为正确的可点击态
        updateNavButtons(btnBack, web, btnForward)
    }

    // 根据 WebView 状态更新按钮外观
    private fun updateNavButtons(btnBack: ImageButton, web: WebView, btnForward: ImageButton) {
        // Right after the first loadUrl there is no history yet, so both buttons start disabled at
        // 0.4 opacity.
        btnBack.isEnabled = web.canGoBack()
        btnForward.isEnabled = web.canGoForward()

        // 添加透明度变化，给用户可点击/不可点击的直观反馈
        btnBack.alpha = if (btnBack.isEnabled) 1.0f else 0.4f
        btnForward.alpha = if (btnForward.isEnabled) 1.0f else 0.4f
    }
}
