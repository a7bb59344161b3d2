package com.example.howtospell

object ServerConfig {

    enum class Env { LOCAL, PROD }

    /**
     * The system property howtospell.server ("host:port") selects LOCAL and names its address;
     * without it PROD stays. Every URL below is picked once from it when the object loads.
     */
    private val LOCAL_SERVER: String? = System.getProperty("howtospell.server")
    val CURRENT_ENV = if (LOCAL_SERVER != null) Env.LOCAL else Env.PROD

    // ========================
    // Local
    // ========================
    private const val LOCAL_HOST = "10.80.57.9"
    private const val LOCAL_PORT = 8081

    private val LOCAL_ADDRESS = LOCAL_SERVER ?: "$LOCAL_HOST:$LOCAL_PORT"
    private val LOCAL_BASE_HTTP_URL = "http://$LOCAL_ADDRESS/"
    private val LOCAL_WS_BASE_URL   = "ws://$LOCAL_ADDRESS"

    // ========================
    // Prod
    // ========================
    private const val PROD_BASE_URL    = "https://spellapp.example"
    private const val PROD_WS_BASE_URL = "wss://spellapp.example"

    // ========================
    // Auto switch
    // ========================
    val BASE_HTTP_URL: String = when (CURRENT_ENV) {
        Env.LOCAL -> LOCAL_BASE_HTTP_URL
        // PROD_BASE_URL has no trailing slash, so one is added to match the local form.
        Env.PROD  -> "$PROD_BASE_URL/"
    }

    val WS_TTS_URL: String = when (CURRENT_ENV) {
        // WebSocket bases end without a slash, so paths supply one.
        Env.LOCAL -> "$LOCAL_WS_BASE_URL/ws/tts"
        Env.PROD  -> "$PROD_WS_BASE_URL/ws/tts"
    }

    val WS_ASR_URL: String = when (CURRENT_ENV) {
        Env.LOCAL -> "$LOCAL_WS_BASE_URL/ws/asr"
        Env.PROD  -> "$PROD_WS_BASE_URL/ws/asr"
    }

    const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
    const val SHARE_BASE_URL = "https://spellapp.example"

}
