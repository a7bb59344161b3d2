/*
 * Receives the payment callback from the WeChat SDK, stores its error code and message in
 * WechatPayResultBus, then brings VipPayActivity back to the front and closes itself. Both
 * onCreate and onNewIntent pass the launching intent to handleIntent, which dispatches to onResp,
 * and any exception there simply finishes the activity.
 */
package com.example.howtospell.cloud.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.example.howtospell.VipPayActivity
import com.example.howtospell.vip.WechatPayResultBus
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private val TAG = "WXPayEntryActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
            api.handleIntent(intent, this)
        } catch (e: Exception) {
            Log.e(TAG, "handleIntent error", e)
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() in step with the newest delivery rather than the first launch.
        setIntent(intent)
        try {
            val api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
            api.handleIntent(intent, this)
        } catch (e: Exception) {
            Log.e(TAG, "onNewIntent handle error", e)
            finish()
        }
    }

    override fun onReq(baseReq: BaseReq) {}

    override fun onResp(baseResp: BaseResp) {
        Log.i(TAG, "wechat pay resp errCode=${baseResp.errCode}, errStr=${baseResp.errStr}")
        // The result is written to the bus before VipPayActivity starts, so that screen can read
        // it when it comes back to the front.
        WechatPayResultBus.payResultCode = baseResp.errCode
        WechatPayResultBus.payResultMsg = baseResp.errStr

        val intent = Intent(this, VipPayActivity::class.java).apply {
            // Together, CLEAR_TOP and SINGLE_TOP reuse an existing VipPayActivity in the task
            // through onNewIntent instead of stacking a new copy.
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            )
        }
        startActivity(intent)
        // Finishing here keeps this screen with no UI off the back stack.
        finish()
    }
}
