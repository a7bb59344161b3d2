/*
 * Shows a dictionary page from the launching Intent's "url" extra in a full-screen WebView, with
 * back, forward and close buttons. configureCookies, configureWebSettings and configureClients
 * must run in that order after the WebView is found and before the first load, because the clients
 * installed last decide how every request and navigation is handled. Ads are handled in three
 * ways: matching resource requests get an empty response, a CSS and DOM cleanup script runs after
 * each page, and an 800 ms repeating main-thread task reruns that script. The repeat is skipped
 * for pages that isCambridgePage or isCloudflareChallengePage match. Two one-shot fallbacks can
 * replace the page: a generic fallback_url used on a connect timeout or a main-frame error, and
 * fallback_spell used when a page finishes on the cambridge_root address.
 */
package com.example.howtospell.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import com.example.howtospell.R
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class WebViewActivity : Activity() {

    private lateinit var web: WebView
    /**
     * Set once fallback_spell has been loaded, so returning to the root page cannot trigger it
     * again.
     */
    private var hasLoadedFallback = false
    /**
     * Created only when both a positive timeout and a fallback URL were passed, so it stays null
     * otherwise and the null-safe calls that clear it do nothing.
     */
    private var timeoutHandler: Handler? = null
    /**
     * Becomes true at the first visible commit of any page and is never reset, so the timeout can
     * fire only before the first page shows.
     */
    private var pageCommitted = false
    /**
     * Shared by the timeout path and the main-frame error path, so fallback_url is loaded at most
     * once in total.
     */
    private var triedGenericFallback = false
    private var connectTimeoutMs = 0
    private var fallbackUrl: String? = null
    
    private lateinit var btnBack: ImageButton
    private lateinit var btnForward: ImageButton

    // 持续清理广告的定时器 (Cambridge 除外)
    private val adCleanerHandler = Handler(Looper.getMainLooper())
    /**
     * Posted again only while the current page is not matched by isCambridgePage, so reaching such
     * a page ends the chain on its next run. It is stopped in onPageStarted, onPause and
     * onDestroy, and restarted in onPageFinished and onResume.
     */
    private val adCleanerRunnable = object : Runnable {
        override fun run() {
            if (::web.isInitialized && !isCambridgePage(web.url)) {
                injectAggressiveAdRemover(web)
                // 每 800ms 执行一次
                adCleanerHandler.postDelayed(this, 800)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        web = findViewById(R.id.web)
        web.setBackgroundColor(Color.WHITE)
        
        val tvRemark = findViewById<TextView?>(R.id.tv_remark)
        // The layout view is looked up as nullable, so a layout without tv_remark simply skips the
        // hint text.
        tvRemark?.text = getRemarkForDictType()

        configureCookies()
        configureWebSettings()
        configureClients()

        connectTimeoutMs = intent.getIntExtra("connect_timeout_ms", 0)
        fallbackUrl = intent.getStringExtra("fallback_url")

        // With connect_timeout_ms=8000 and a non-blank fallback_url, the fallback is queued after
        // 8 s unless onPageCommitVisible has fired first. A missing extra reads as 0 and disables
        // the timer.
        if (connectTimeoutMs > 0 && !fallbackUrl.isNullOrBlank()) {
            val handler = Handler(Looper.getMainLooper())
            timeoutHandler = handler
            handler.postDelayed({
                if (!pageCommitted) {
                    web.post { tryLoadGenericFallback(web) }
                }
            }, connectTimeoutMs.toLong())
        }

        // An empty or missing url loads nothing at first, but the timeout fallback can still fire
        // later.
        val url = intent.getStringExtra("url") ?: ""
        if (url.isNotEmpty()) {
            loadInitialUrl(url)
        }

        findViewById<ImageButton?>(R.id.btn_close)?.setOnClickListener { finish() }
        
        btnBack = findViewById(R.id.btn_back)
        btnBack.setOnClickListener { if (web.canGoBack()) web.goBack() }
        btnForward = findViewById(R.id.btn_forward)
        btnForward.setOnClickListener { if (web.canGoForward()) web.goForward() }
        // Sets the buttons' first state. After that they change only when a page finishes.
        updateNavButtons()
    }

    private fun configureCookies() {
        try {
            val cm = CookieManager.getInstance()
            cm.setAcceptCookie(true)
            // Third-party cookies are turned on for this WebView only. Any failure in the cookie
            // setup is ignored, so the page still loads.
            cm.setAcceptThirdPartyCookies(web, true)
            CookieManager.getInstance().flush()
        } catch (_: Throwable) {}
    }

    private fun configureWebSettings() {
        val settings = web.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        // Together with the client callbacks below, these settings decide what pages may run and
        // load. They include JavaScript, DOM storage, mixed content and popups, which reach
        // onCreateWindow.
        settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        settings.loadsImagesAutomatically = true
        settings.blockNetworkImage = false
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.useWideViewPort = true
        // Pages are laid out at their declared viewport width and then zoomed out to fit the
        // screen. Zoom works by pinch, with no on-screen zoom buttons.
        settings.loadWithOverviewMode = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setSupportMultipleWindows(true)
        settings.mediaPlaybackRequiresUserGesture = false
        settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
        settings.safeBrowsingEnabled = false
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.defaultTextEncodingName = "utf-8"
        // The same string is sent by interceptBaiduImage, so image fetches made by the app present
        // the same browser identity as the WebView.
        web.settings.userAgentString = USER_AGENT
    }

    private companion object {
        /**
         * Shared by the WebView settings and the manual image connections in interceptBaiduImage.
         */
        const val USER_AGENT = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/123.0.0.0 Mobile Safari/537.36"
    }

    private fun configureClients() {
        web.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                val transport = resultMsg?.obj as? WebView.WebViewTransport
                // A WebView can't host its own popup: a bare one takes the new window and hands its address to this page.
                transport?.webView = WebView(this@WebViewActivity).apply {
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            this@WebViewActivity.web.loadUrl(request.url.toString())
                            // The temporary WebView exists only to catch the popup's first URL.
                            // After handing that URL to the main view, it is destroyed.
                            view.destroy()
                            return true
                        }
                    }
                }
                // Sending the message hands the transport's WebView back to the engine. Returning
                // true reports that a window was created.
                resultMsg?.sendToTarget()
                return true
            }
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // Denies location access for every origin and does not remember the answer, so the
                // prompt can come back on a later request.
                callback?.invoke(origin, false, false)
            }
        }

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = handleUrlLoading(request.url.toString())
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = handleUrlLoading(url)

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Cancelling stops the load of any resource whose certificate fails validation.
                handler?.cancel()
            }

            // Runs off the UI thread for every resource. Returning null lets the WebView fetch the
            // resource normally.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url.toString()

                // 剑桥页面不进行拦截
                if (isCambridgePage(url)) {
                    return null // 放行所有资源
                }

                if (isAdResource(url)) return getEmptyWebResourceResponse()
                return interceptBaiduImage(url)
            }

            // The older String-based variant applies the same rules, for WebView versions that
            // still call it.
            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                // 剑桥页面不进行拦截
                if (isCambridgePage(url)) {
                    return null
                }

                if (isAdResource(url)) return getEmptyWebResourceResponse()
                return interceptBaiduImage(url)
            }

            // 页面开始加载时，暂停广告清理
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                adCleanerHandler.removeCallbacks(adCleanerRunnable)
            }

            override fun onPageFinished(view: WebView, url: String) {
                // 刷新 CookieManager，持久化 Cookie
                try { CookieManager.getInstance().flush() } catch (_: Throwable) {}

                // 只有非 Cambridge/Cloudflare 页面才开始清理循环
                if (!isCambridgePage(url) && !isCloudflareChallengePage(url)) {
                    injectAggressiveAdRemover(view)
                    adCleanerHandler.post(adCleanerRunnable)
                }

                // When the fallback starts a new load, the button update is skipped, because the
                // next onPageFinished will refresh the buttons.
                if (maybeLoadCambridgeFallback(view, url)) return
                updateNavButtons()
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                pageCommitted = true
                // Clearing all callbacks removes the pending timeout, which is the only task this
                // handler ever holds.
                timeoutHandler?.removeCallbacksAndMessages(null)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // Errors in subresources are ignored. Only a failed main-frame document switches
                // to fallback_url.
                if (request.isForMainFrame) tryLoadGenericFallback(view)
            }
        }
    }

    private fun loadInitialUrl(firstUrl: String) {
        // These headers go only with the first request. Later navigations and redirects use the
        // WebView's own headers.
        val headers = mutableMapOf<String, String>()
        if (firstUrl.contains("baidu.com")) headers["Referer"] = "https://hanyu.baidu.com/"
        if (isCambridgePage(firstUrl)) {
            headers["Accept-Language"] = "zh-CN,zh;q=0.9,en;q=0.8"
            headers["Upgrade-Insecure-Requests"] = "1"
            headers["Cache-Control"] = "max-age=0"
            headers["Sec-Fetch-Site"] = "none"
            headers["Sec-Fetch-Mode"] = "navigate"
            headers["Sec-Fetch-User"] = "?1"
            headers["Sec-Fetch-Dest"] = "document"
        }
        // Cambridge pages get browser-style navigation headers, and URLs containing baidu.com get
        // a fixed Referer.
        web.loadUrl(firstUrl, headers)
    }

    private fun injectAggressiveAdRemover(view: WebView) {
        // Appends a hiding style sheet once per document, found by its id, so the 800 ms reruns do
        // not add copies. It then removes short elements (under 50 characters) whose text contains
        // a keyword. Climbing from the element itself for up to 5 levels, it removes the first
        // node that is fixed or absolute. For example, a static span inside a static link inside a
        // fixed bar removes the bar on the third step. If none is positioned, only the element
        // itself is removed. The newlines in the CSS are turned into spaces so the sheet fits
        // inside one double-quoted JavaScript string.
        val js = """
            javascript:(function() {
                try {
                    if (!document.getElementById('ad-block-style')) {
                        var style = document.createElement('style');
                        style.id = 'ad-block-style';
                        style.innerHTML = "${"""
                            .open-in-app, .download-guide, .w-navbar, .app-promotion-bar,
                            div[class*='download'], div[class*='banner'], .yd-general-ad,
                            .dict-client-download, .c-footer-download, #app-open,
                            .zuowen-icon, .zuowen-entry, .app-guide, .hx-bottom-bar,
                            div[class*='zuowen'], div[class*='floating'], .float-wrap,
                            .bottom-bar, .ad-container, .download-btn,
                            div[style*='position: fixed'][style*='bottom'],
                            a[href*='/app/'], a[href*='app.'], a[href*='download']
                            { display: none !important; visibility: hidden !important; opacity: 0 !important; pointer-events: none !important; height: 0 !important; }
                        """.trimIndent().replace("\n", " ")}";
                        document.head.appendChild(style);
                    }

                    var keywords = ['Hi Echo', '作文指导', '打开APP', '下载APP', '立即体验', 'app download'];
                    var elements = document.querySelectorAll('div, a, span, button');

                    elements.forEach(function(el) {
                        var text = (el.innerText || "").trim();
                        var shouldRemove = false;

                        keywords.forEach(function(kw) {
                            if (text.indexOf(kw) > -1) {
                                shouldRemove = true;
                            }
                        });

                        if (shouldRemove && text.length < 50) {
                            var target = el;
                            var removed = false;

                            for(var i=0; i<5; i++) {
                                if(target && target.parentElement) {
                                    var style = window.getComputedStyle(target);
                                    if(style.position === 'fixed' || style.position === 'absolute') {
                                        target.parentElement.removeChild(target);
                                        removed = true;
                                        break;
                                    }
                                    target = target.parentElement;
                                } else {
                                    break;
                                }
                            }

                            if (!removed && el.parentElement) {
                                el.parentElement.removeChild(el);
                            }
                        }
                    });
                } catch(e) {
                }
            })()
        """
        // Passing a javascript: URL to loadUrl runs the script in the current page without leaving
        // it.
        view.loadUrl(js)
    }
    
    private fun isAdResource(url: String): Boolean {
        // Each substring is matched anywhere in the lowercased URL, including its query part.
        val lower = url.lowercase()
        return lower.contains("googlesyndication") || lower.contains("googleadservices") || lower.contains("doubleclick.net") ||
                lower.contains("google-analytics") || lower.contains("union.youdao.com") || lower.contains("dsp-impr.youdao") ||
                lower.contains("ad.126.net") || lower.contains("impservice") || lower.contains("conv.youdao.com") ||
                lower.contains("pos.baidu.com") || lower.contains("cpro.baidu.com") || lower.contains("wn.pos.baidu.com") ||
                lower.contains("gdt.qq.com") || lower.contains("tanx.com") || lower.contains("m.123.sogou.com")
    }

    private fun getEmptyWebResourceResponse(): WebResourceResponse {
        // An empty text/plain body completes the blocked request without any network access.
        val stream = ByteArrayInputStream("".toByteArray(Charsets.UTF_8))
        return WebResourceResponse("text/plain", "utf-8", stream)
    }

    private fun isCambridgePage(url: String?): Boolean {
        // A null URL becomes an empty string, so it never matches and cleanup stays allowed.
        val u = (url ?: "").lowercase()
        return u.contains("dictionary.cambridge.org")
    }

    private fun isCloudflareChallengePage(url: String?): Boolean {
        val u = (url ?: "").lowercase()
        return u.contains("challenge-platform") || u.contains("cloudflare") || u.contains("/cdn-cgi/")
    }

    private fun getRemarkForDictType(): String {
        // A recognized dict_type decides the hint. Otherwise the URL is checked against the lists
        // in order and the first match wins. For example, a URL containing reverso.net matches the
        // list with esdict.cn before it reaches the list with larousse.
        val dictType = (intent.getStringExtra("dict_type") ?: "").trim().uppercase()
        if (dictType == "ZH") return "词典跳转可设置为百度汉语、汉语国学、汉典等汉语词典"
        if (dictType == "EN") return "词典跳转可设置为Cambridge、有道、Bing、爱词霸等"
        if (dictType == "JA") return "词典跳转可设置为有道、Weblio、DICT.ASIA日汉词典"
        if (dictType == "KO") return "词典跳转可设置为有道、Naver、Daum、Glosbe韩中词典"
        if (dictType == "RU") return "词典跳转可设置为千亿、Glosbe、大БКРС俄汉词典"
        if (dictType == "FR") return "词典跳转可设置为有道、法语助手、Reverso法语词典"
        if (dictType == "DE") return "词典跳转可设置为德语助手、PONS、LEO德语词典"
        if (dictType == "ES") return "词典跳转可设置为西语助手、WordReference、Reverso、Glosbe"
        val url = intent.getStringExtra("url") ?: ""
        val lower = url.lowercase()
        if (listOf("hanyu.baidu.com", "zdic.net", "xh.5156edu.com", "/zidian", "xinhua", "guoxue").any { lower.contains(it) }) return "词典跳转可设置为汉语国学、百度汉语、新华字典在线版、汉典等词典"
        if (listOf("igimu.com", "glosbe.com/ru/zh", "/ru/zh", "bkrs.info").any { lower.contains(it) }) return "词典跳转可设置为千亿、Glosbe、大БКРС俄汉词典等"
        if (listOf("naver.com", "daum.net", "lang=ko", "/ko/zh").any { lower.contains(it) }) return "词典跳转可设置为Naver、Daum、有道、Glosbe韩中词典等"
        if (listOf("lang=ja", "dict.asia", "weblio.jp", "/ja", "japanese").any { lower.contains(it) }) return "词典跳转可设置为有道、DICT.ASIA、小葵、Weblio日汉词典等"
        if (listOf("leo", "pons", "godic", "eudic", "/de").any { lower.contains(it) }) return "词典跳转可设置为德语助手、PONS、LEO德语词典等"
        if (listOf("esdict.cn", "wordreference.com/eszh", "reverso.net", "/es/zh").any { lower.contains(it) }) return "词典跳转可设置为西语助手、WordReference、Reverso、Glosbe西汉词典等"
        if (listOf("reverso.net", "eudic", "larousse", "/fr").any { lower.contains(it) }) return "词典跳转可设置为有道、法语助手、Reverso法语词典等"
        // An unknown dict_type and an unmatched URL both get the same hint as EN.
        return "词典跳转可设置为Cambridge、有道、Bing、爱词霸等"
    }

    private fun interceptBaiduImage(url: String): WebResourceResponse? {
        val lowerUrl = url.lowercase()
        // Only image-like URLs on the listed hosts are fetched by the app. Everything else returns
        // null and is loaded by the WebView itself.
        if (!lowerUrl.contains("baidu.com") && !lowerUrl.contains("bdimg.com") && !lowerUrl.contains("bdstatic.com")) return null
        if (!(lowerUrl.contains("/it/u=") || lowerUrl.contains("fm=") || lowerUrl.contains(".jpg") || lowerUrl.contains(".png") || lowerUrl.contains(".gif"))) return null
        var conn: HttpURLConnection? = null
        try {
            val urlObj = URL(url)
            conn = urlObj.openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.requestMethod = "GET"
            conn.setRequestProperty("Referer", "https://hanyu.baidu.com/")
            conn.setRequestProperty("User-Agent", USER_AGENT)
            conn.connect()
            // A status of 400 or above returns null, so the WebView retries the request itself.
            if (conn.responseCode >= 400) { conn.disconnect(); return null }
            var contentType = conn.contentType
            // A missing or wildcard type is guessed from the URL. A URL with fm=58 is treated as a
            // GIF and any other as a JPEG. For example, "image/png; charset=binary" is reduced to
            // "image/png".
            if (contentType.isNullOrBlank() || contentType == "*/*") contentType = if (lowerUrl.contains("fm=58")) "image/gif" else "image/jpeg"
            val mimeType = if (contentType.contains(";")) contentType.substringBefore(";") else contentType
            // The open connection stream is handed to the WebView, which reads the body from it.
            // That is why the connection is not closed on success.
            val stream: InputStream = conn.inputStream
            val response = WebResourceResponse(mimeType, "UTF-8", stream)
            // The permissive CORS header lets page scripts read the image even though the app
            // fetched it.
            response.responseHeaders = mapOf("Access-Control-Allow-Origin" to "*")
            return response
        } catch (e: Exception) {
            conn?.disconnect()
            return null
        }
    }

    private fun handleUrlLoading(url: String): Boolean {
        try {
            // http and https stay inside the WebView. Any other scheme is offered to other apps.
            if (url.startsWith("http://") || url.startsWith("https://")) return false
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            return true
        } catch (_: Exception) {
            // If no app can handle the scheme, the exception is swallowed and true is still
            // returned, so the WebView never tries to load it.
            return true
        }
    }

    private fun maybeLoadCambridgeFallback(view: WebView, url: String?): Boolean {
        val fallback = intent.getStringExtra("fallback_spell")
        if (fallback.isNullOrBlank() || hasLoadedFallback) return false
        // Without a cambridge_root extra, the built-in root address is compared instead.
        val cambridgeRoot = intent.getStringExtra("cambridge_root") ?: "https://dictionary.cambridge.org/dictionary/english-chinese-simplified"
        val curr = normalizeUrl(url)
        val rootNorm = normalizeUrl(cambridgeRoot)
        // The comparison ignores the query, surrounding spaces, trailing slashes and case. For
        // example, "…/english-chinese-simplified/?q=x" equals the default root.
        if (curr == rootNorm) {
            hasLoadedFallback = true
            view.loadUrl(fallback)
            return true
        }
        return false
    }

    private fun tryLoadGenericFallback(view: WebView): Boolean {
        if (!fallbackUrl.isNullOrBlank() && !triedGenericFallback) {
            triedGenericFallback = true
            // The non-null assertion holds because the check above has just ruled out a null
            // value.
            view.loadUrl(fallbackUrl!!)
            return true
        }
        return false
    }

    private fun normalizeUrl(u: String?): String = (u ?: "").substringBefore('?').trim().trimEnd('/').lowercase()

    private fun updateNavButtons() {
        // Returns early until onCreate has assigned the buttons.
        if (!::btnBack.isInitialized) return
        btnBack.isEnabled = web.canGoBack()
        btnForward.isEnabled = web.canGoForward()
        // Disabled buttons are shown at half opacity.
        btnBack.alpha = if (btnBack.isEnabled) 1.0f else 0.5f
        btnForward.alpha = if (btnForward.isEnabled) 1.0f else 0.5f
    }

    override fun onResume() {
        super.onResume()
        try { web.onResume() } catch (_: Throwable) {}
        // 如果不是 Cambridge 页面，恢复广告清理
        adCleanerHandler.removeCallbacks(adCleanerRunnable)
        if (!isCambridgePage(web.url) && !isCloudflareChallengePage(web.url)) {
            adCleanerHandler.post(adCleanerRunnable)
        }
    }
    override fun onPause() {
        try { web.onPause() } catch (_: Throwable) {}
        // 暂停广告清理
        adCleanerHandler.removeCallbacks(adCleanerRunnable)
        super.onPause()
    }
    override fun onDestroy() {
        try {
            val parent = web.parent as? ViewGroup
            // The WebView is taken out of the layout before it is destroyed.
            parent?.removeView(web)
        } catch (_: Throwable) {}
        try {
            web.stopLoading()
            web.clearHistory()
            web.destroy()
        } catch (_: Throwable) {}
        // Removing every pending post ensures that no timeout or cleanup run touches the destroyed
        // WebView.
        timeoutHandler?.removeCallbacksAndMessages(null)
        // 清空广告定时任务
        adCleanerHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
    override fun onBackPressed() {
        // The back key first walks back through the WebView's history and closes the activity only
        // when there is nothing left to go back to.
        if (::web.isInitialized && web.canGoBack()) web.goBack() else super.onBackPressed()
    }
}
