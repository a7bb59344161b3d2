/*
 * Runs the membership purchase screen: the user picks a plan and a payment channel, the screen
 * asks the server to create an order, hands the returned payment data to the Alipay or WeChat SDK,
 * then polls the server until the order is paid, stores the new membership in AuthPrefs and
 * closes. Callbacks share state through fields: isPaying blocks repeat taps, currentOrderNo links
 * order creation to polling, and pendingWechatLaunch lets onResume tell a bare return from WeChat
 * apart from one that left a result in WechatPayResultBus. Every non-success outcome ends in
 * restorePayButton, which clears isPaying and re-enables the button.
 */
package com.example.howtospell

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.alipay.sdk.app.PayTask
import com.example.howtospell.prefs.AuthPrefs
import com.example.howtospell.ui.AgreementActivity
import com.example.howtospell.vip.CreateVipOrderRequest
import com.example.howtospell.vip.CreateVipOrderResponse
import com.example.howtospell.vip.MyMembershipResponse
import com.example.howtospell.vip.PaymentOrderStatusResponse
import com.example.howtospell.vip.WechatPayParamsResponse
import com.example.howtospell.vip.WechatPayResultBus
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VipPayActivity : Activity() {

    companion object {
        /**
         * Passed as the "url" extra to AgreementActivity when the agreement text is tapped.
         */
        private const val MEMBER_SERVICE_AGREEMENT_URL = "https://www.vendor.example/agreement.html"
    }

    private lateinit var tvPageTitle: TextView
    private lateinit var tvCurrentExpireValue: TextView
    private lateinit var tvExpectedExpireValue: TextView
    private lateinit var tvRightsTitle: TextView
    private lateinit var tvRights: TextView
    private lateinit var tvMemberAgreement: TextView
    private lateinit var btnPay: Button

    private lateinit var cardOneMonth: LinearLayout
    private lateinit var cardHalfYear: LinearLayout
    private lateinit var cardOneYear: LinearLayout
    private lateinit var cardAlipay: LinearLayout
    private lateinit var cardWechat: LinearLayout
    private lateinit var tvAlipayChecked: TextView
    private lateinit var tvWechatChecked: TextView

    /**
     * Created and registered in onCreate; createOrderAndPayWithWechat uses it to check for WeChat
     * and launchWechatPay sends the PayReq through it.
     */
    private lateinit var wxApi: IWXAPI
    /**
     * Holds the registerApp result from onCreate; while false, createOrderAndPayWithWechat stops
     * before any order is created.
     */
    private var wxRegisterResult: Boolean = false

    /**
     * Brings Alipay results from the executor thread back to the UI thread and schedules poll
     * retries; onDestroy drops every pending message.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * payV2 blocks until the Alipay flow ends, so it runs here instead of on the main thread; a
     * single thread means queued payments run one after another.
     */
    private val payExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Second format tried by parseServerTime, used only when the default ISO parse throws.
     */
    private val serverTimeFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

    /**
     * Used for every date shown in the current-expiry and expected-expiry fields.
     */
    private val displayTimeFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy年MM月dd日 HH:mm:ss")

    /**
     * Set to true just before an order request is sent and reset only by restorePayButton; the pay
     * button click handler refuses to start a new payment while it is true.
     */
    private var isPaying: Boolean = false
    /**
     * Counts unpaid, failed or errored status polls for one payment; startPollingOrderStatus
     * resets it and retryPollOrStop stops at 6.
     */
    private var pollCount: Int = 0
    /**
     * True from the moment a PayReq is handed to WeChat until onResume handles the return or the
     * launch fails.
     */
    private var pendingWechatLaunch: Boolean = false

    /**
     * Set from the create-order response and read by pollOrderStatus; a null or blank value makes
     * polling give up at once.
     */
    private var currentOrderNo: String? = null
    private var selectedPayChannel: PayChannel = PayChannel.ALIPAY
    private var selectedPlan: VipPlan = VipPlan.ONE_MONTH

    private enum class PayChannel {
        ALIPAY,
        WECHAT
    }

    /**
     * productCode is the value sent to the server when an order is created, title and priceText
     * build the pay button label, and months is added to the base date for the expected expiry.
     */
    private enum class VipPlan(
        val productCode: String,
        val title: String,
        val priceText: String,
        val months: Long,
        val monthsText: String
    ) {
        ONE_MONTH(
            productCode = "VIP_ONE_MONTH",
            title = "一个月会员",
            priceText = "6 元",
            months = 1,
            monthsText = "1 个月"
        ),
        HALF_YEAR(
            productCode = "VIP_HALF_YEAR",
            title = "半年会员",
            priceText = "18 元",
            months = 6,
            monthsText = "6 个月"
        ),
        ONE_YEAR(
            productCode = "VIP_ONE_YEAR",
            title = "一年会员",
            priceText = "28 元",
            months = 12,
            monthsText = "12 个月"
        )
    }

    /**
     * bindViews must run before every other bind or select call, because those methods use the
     * lateinit view fields and would throw on uninitialised properties.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip_pay)

        wxApi = WXAPIFactory.createWXAPI(
            this,
            "YOUR_WECHAT_APP_ID",
            true
        )

        wxRegisterResult = wxApi.registerApp("YOUR_WECHAT_APP_ID")

        isWechatInstalledByPackageManager()

        try {
            wxApi.isWXAppInstalled
        } catch (e: Exception) {
            Log.e("VipPayActivity", "isWXAppInstalled error", e)
        }

        try {
            wxApi.wxAppSupportAPI
        } catch (e: Exception) {
            Log.e("VipPayActivity", "wxAppSupportAPI error", e)
        }

        bindViews()
        bindStaticTexts()
        bindAgreementText()
        bindPlanSelector()
        bindPayChannelSelector()
        bindPayButton()

        // selectPlan already fills the expiry preview from AuthPrefs, and loadMembershipPreview
        // then overwrites it, first from the cached value and later from the server.
        selectPlan(VipPlan.ONE_MONTH)
        loadMembershipPreview()
        selectPayChannel(PayChannel.ALIPAY)
    }

    /**
     * The WeChat result reaches this activity only through WechatPayResultBus, which code outside
     * this class fills; onResume reads it when the user comes back from WeChat.
     */
    override fun onResume() {
        super.onResume()

        val wechatPayResultCode = WechatPayResultBus.payResultCode
        if (wechatPayResultCode != null) {
            pendingWechatLaunch = false

            // Clearing the bus makes each result count once, so a later onResume cannot handle the
            // same payment a second time.
            WechatPayResultBus.clear()

            when (wechatPayResultCode) {
                // A code of 0 is not taken as proof of payment; the order status is confirmed by
                // polling the server, as on the Alipay path.
                0 -> {
                    Toast.makeText(
                        this,
                        "微信支付结果处理中，正在确认...",
                        Toast.LENGTH_SHORT
                    ).show()
                    startPollingOrderStatus()
                }
                -2 -> {
                    restorePayButton()
                    Toast.makeText(
                        this,
                        "你已取消微信支付",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                else -> {
                    restorePayButton()
                    Toast.makeText(
                        this,
                        "微信支付失败，请稍后重试",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            // Returning here skips the branch below, because pendingWechatLaunch has already been
            // reset.
            return
        }

        // Returned from WeChat without any pay result
        if (pendingWechatLaunch) {
            pendingWechatLaunch = false
            restorePayButton()
        }
    }

    private fun bindViews() {
        tvPageTitle = findViewById(R.id.tvPageTitle)
        tvCurrentExpireValue = findViewById(R.id.tvCurrentExpireValue)
        tvExpectedExpireValue = findViewById(R.id.tvExpectedExpireValue)
        tvRightsTitle = findViewById(R.id.tvRightsTitle)
        tvRights = findViewById(R.id.tvRights)
        tvMemberAgreement = findViewById(R.id.tvMemberAgreement)
        btnPay = findViewById(R.id.btnPay)

        cardOneMonth = findViewById(R.id.cardOneMonth)
        cardHalfYear = findViewById(R.id.cardHalfYear)
        cardOneYear = findViewById(R.id.cardOneYear)

        cardAlipay = findViewById(R.id.cardAlipay)
        cardWechat = findViewById(R.id.cardWechat)

        tvAlipayChecked = findViewById(R.id.tvAlipayChecked)
        tvWechatChecked = findViewById(R.id.tvWechatChecked)
    }

    private fun bindStaticTexts() {
        tvRightsTitle.text = "会员权益说明："

        tvRights.text =
            "1. 可一键收藏生字或生词，生成个性化生词本，并可按收录日期筛选复习。\n" +
                    "2. 提供生词闪记赛、挑战背单词、等级挑战赛等互动游戏，通过计时挑战和分数激励，加深记忆。\n" +
                    "3. 支持设置多个跳转线上词典，进一步扩展查询内容。\n" +
                    "4. 可使用顶级大模型翻译，翻译更加精准。\n" +
                    "5. 所有词典均支持拍照查词，让查词更加便捷高效。\n" +
                    "6. 所有词典均可选择男声或女声播报，英汉词典还可设置英式 / 美式不同音色。\n" +
                    "7. 汉语词典可复刻家长、老师或本人等声音进行播报，促进学习兴趣和亲情互动。\n" +
                    "8. 所有词典均支持自定义欢迎音设置，增加亲切感与趣味性。\n" +
                    "9. 除汉语 / 英汉词典外，还可使用日语、韩语、俄语、法语、德语、西班牙语与汉语互译词典，均支持手写体和印刷体展示、语音输入及发音播报功能。"
    }

    /**
     * Only the bracketed agreement title is coloured, but the click listener is on the whole
     * TextView, so a tap anywhere in the sentence opens the agreement.
     */
    private fun bindAgreementText() {
        val fullText = "支付前建议阅读《会员服务协议》，点击支付即代表您已同意协议内容"
        val linkText = "《会员服务协议》"
        val linkStart = fullText.indexOf(linkText)
        val linkEnd = linkStart + linkText.length

        val spannable = SpannableString(fullText)
        // indexOf returns -1 when the title is missing from the sentence; the guard then skips the
        // span instead of passing a negative start to setSpan.
        if (linkStart >= 0) {
            spannable.setSpan(
                ForegroundColorSpan(Color.parseColor("#7A3EF0")),
                linkStart,
                linkEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        tvMemberAgreement.text = spannable
        tvMemberAgreement.setOnClickListener {
            val intent = Intent(this, AgreementActivity::class.java).apply {
                putExtra("title", "会员服务协议")
                putExtra("url", MEMBER_SERVICE_AGREEMENT_URL)
            }
            startActivity(intent)
        }
    }

    private fun bindPlanSelector() {
        cardOneMonth.setOnClickListener {
            selectPlan(VipPlan.ONE_MONTH)
        }

        cardHalfYear.setOnClickListener {
            selectPlan(VipPlan.HALF_YEAR)
        }

        cardOneYear.setOnClickListener {
            selectPlan(VipPlan.ONE_YEAR)
        }
    }

    private fun bindPayChannelSelector() {
        cardAlipay.setOnClickListener {
            selectPayChannel(PayChannel.ALIPAY)
        }

        cardWechat.setOnClickListener {
            selectPayChannel(PayChannel.WECHAT)
        }
    }

    /**
     * Checks run in order: login first, then the in-progress guard, then dispatch on the selected
     * channel. A rejected tap only shows a toast and leaves all state as it was.
     */
    private fun bindPayButton() {
        btnPay.setOnClickListener {
            if (!AuthPrefs.isLoggedIn(this)) {
                Toast.makeText(this, "请先登录后再开通会员", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (isPaying) {
                Toast.makeText(this, "支付处理中，请稍候", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            when (selectedPayChannel) {
                PayChannel.ALIPAY -> createOrderAndPayWithAlipay()
                PayChannel.WECHAT -> createOrderAndPayWithWechat()
            }
        }
    }

    /**
     * Both check marks stay visible at all times; the selected channel shows a tick on the
     * selected background and the other an empty mark on the unselected background.
     */
    private fun selectPayChannel(channel: PayChannel) {
        selectedPayChannel = channel

        val selectedBg = R.drawable.bg_pay_method_selected
        val normalBg = R.drawable.bg_pay_method_normal

        when (channel) {
            PayChannel.ALIPAY -> {
                cardAlipay.setBackgroundResource(selectedBg)
                cardWechat.setBackgroundResource(normalBg)

                tvAlipayChecked.visibility = View.VISIBLE
                tvAlipayChecked.background = getDrawable(R.drawable.bg_pay_check_selected)
                tvAlipayChecked.text = "✓"

                tvWechatChecked.visibility = View.VISIBLE
                tvWechatChecked.background = getDrawable(R.drawable.bg_pay_check_unselected)
                tvWechatChecked.text = ""
            }

            PayChannel.WECHAT -> {
                cardAlipay.setBackgroundResource(normalBg)
                cardWechat.setBackgroundResource(selectedBg)

                tvAlipayChecked.visibility = View.VISIBLE
                tvAlipayChecked.background = getDrawable(R.drawable.bg_pay_check_unselected)
                tvAlipayChecked.text = ""

                tvWechatChecked.visibility = View.VISIBLE
                tvWechatChecked.background = getDrawable(R.drawable.bg_pay_check_selected)
                tvWechatChecked.text = "✓"
            }
        }
    }

    /**
     * Exactly one plan card gets the selected background. updateProductUi then rebuilds the button
     * label and recomputes the expected expiry for the new plan length.
     */
    private fun selectPlan(plan: VipPlan) {
        selectedPlan = plan

        cardOneMonth.setBackgroundResource(
            if (plan == VipPlan.ONE_MONTH) R.drawable.bg_pay_method_selected
            else R.drawable.bg_pay_method_normal
        )

        cardHalfYear.setBackgroundResource(
            if (plan == VipPlan.HALF_YEAR) R.drawable.bg_pay_method_selected
            else R.drawable.bg_pay_method_normal
        )

        cardOneYear.setBackgroundResource(
            if (plan == VipPlan.ONE_YEAR) R.drawable.bg_pay_method_selected
            else R.drawable.bg_pay_method_normal
        )

        updateProductUi()
    }

    /**
     * The title reads as a renewal when the stored or fetched expiry is still in the future, and
     * as a first purchase otherwise.
     */
    private fun updatePageTitle(hasValidMembership: Boolean) {
        tvPageTitle.text = if (hasValidMembership) "会员续费" else "开通会员"
    }

    /**
     * The button is disabled and isPaying is set before the request goes out, so a second tap
     * cannot create a second order. Retrofit delivers these callbacks on the Android main thread,
     * so the views can be updated directly in them.
     */
    private fun createOrderAndPayWithAlipay() {
        isPaying = true
        btnPay.isEnabled = false
        btnPay.text = "正在创建订单..."

        ApiClient.vipPaymentApi.createVipAlipayOrder(
            CreateVipOrderRequest(selectedPlan.productCode)
        ).enqueue(object : Callback<CreateVipOrderResponse> {

            override fun onResponse(
                call: Call<CreateVipOrderResponse>,
                response: Response<CreateVipOrderResponse>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    // Stored before launching Alipay so that polling, which starts only after the
                    // SDK returns, knows which order to check.
                    currentOrderNo = body.orderNo
                    btnPay.text = "正在打开支付宝..."
                    launchAlipay(body.alipayOrderString.orEmpty())
                } else {
                    // A non-2xx response or an empty body ends here; the message comes from
                    // ApiErrorParser and the button is restored before the toast.
                    val errorMessage = ApiErrorParser.parseErrorMessage(response)
                    restorePayButton()
                    Toast.makeText(
                        this@VipPayActivity,
                        errorMessage,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onFailure(call: Call<CreateVipOrderResponse>, t: Throwable) {
                restorePayButton()
                Toast.makeText(
                    this@VipPayActivity,
                    ApiErrorParser.mapNetworkException(t),
                    Toast.LENGTH_LONG
                ).show()
            }
        })
    }

    /**
     * WeChat counts as installed when either the package manager or the SDK finds it. Both checks
     * and the registration check run before isPaying is set, so an early return leaves the button
     * and the payment state untouched.
     */
    private fun createOrderAndPayWithWechat() {
        val wechatInstalledByPackageManager = isWechatInstalledByPackageManager()

        val wechatInstalledBySdk = try {
            wxApi.isWXAppInstalled
        } catch (e: Exception) {
            Log.e("VipPayActivity", "isWXAppInstalled error on click", e)
            false
        }

        try {
            wxApi.wxAppSupportAPI
        } catch (e: Exception) {
            Log.e("VipPayActivity", "wxAppSupportAPI error on click", e)
        }

        // Only when both checks say no is the user sent to the app store instead of creating an
        // order.
        if (!wechatInstalledByPackageManager && !wechatInstalledBySdk) {
            Toast.makeText(this, "请先在手机上安装微信", Toast.LENGTH_SHORT).show()
            openWechatInStoreIfPossible()
            return
        }

        if (!wxRegisterResult) {
            Toast.makeText(
                this,
                "当前暂时无法使用微信支付，请稍后重试或改用支付宝",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        isPaying = true
        btnPay.isEnabled = false
        btnPay.text = "正在创建订单..."

        ApiClient.vipPaymentApi.createVipWechatOrder(
            CreateVipOrderRequest(selectedPlan.productCode)
        ).enqueue(object : Callback<CreateVipOrderResponse> {

            override fun onResponse(
                call: Call<CreateVipOrderResponse>,
                response: Response<CreateVipOrderResponse>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    currentOrderNo = body.orderNo

                    // A successful response can still lack payment parameters; that case is
                    // treated like a server error and no WeChat launch is attempted.
                    val params = body.wechatPayParams
                    if (params == null) {
                        restorePayButton()
                        Toast.makeText(
                            this@VipPayActivity,
                            "支付信息异常，请稍后重试",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        btnPay.text = "正在打开微信..."
                        launchWechatPay(params)
                    }
                } else {
                    val errorMessage = ApiErrorParser.parseErrorMessage(response)
                    restorePayButton()
                    Toast.makeText(
                        this@VipPayActivity,
                        errorMessage,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onFailure(call: Call<CreateVipOrderResponse>, t: Throwable) {
                restorePayButton()
                Toast.makeText(
                    this@VipPayActivity,
                    ApiErrorParser.mapNetworkException(t),
                    Toast.LENGTH_LONG
                ).show()
            }
        })
    }

    /**
     * Validation failures, SDK exceptions and a false sendReq all end the same way: the pending
     * flag is cleared, the button is restored and one toast is shown.
     */
    private fun launchWechatPay(params: WechatPayParamsResponse) {
        try {
            validateWechatPayParams(params)

            val req = PayReq().apply {
                appId = params.appId
                partnerId = params.partnerId
                prepayId = params.prepayId
                packageValue = params.packageValue
                nonceStr = params.nonceStr
                timeStamp = params.timeStamp
                sign = params.sign
                signType = params.signType
            }

            // The bus is cleared before sending so that a result left over from an earlier attempt
            // is not taken as this payment's result in onResume.
            WechatPayResultBus.clear()
            // Set before sendReq because WeChat may take the foreground at once; onResume then
            // knows a launch was in flight even if no result arrives.
            pendingWechatLaunch = true

            val reqSent = wxApi.sendReq(req)
            if (!reqSent) {
                pendingWechatLaunch = false
                restorePayButton()
                Toast.makeText(
                    this,
                    "暂时无法打开微信支付，请稍后重试",
                    Toast.LENGTH_LONG
                ).show()
            }
        } catch (e: Exception) {
            pendingWechatLaunch = false
            restorePayButton()
            Toast.makeText(
                this,
                "暂时无法打开微信支付，请稍后重试",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * The when has no else branch, so the first failing check throws IllegalArgumentException,
     * which launchWechatPay catches, and the method returns normally only when every field passes.
     */
    private fun validateWechatPayParams(params: WechatPayParamsResponse) {
        when {
            params.appId.isBlank() ->
                throw IllegalArgumentException("支付信息异常，请稍后重试")

            params.partnerId.isBlank() ->
                throw IllegalArgumentException("支付信息异常，请稍后重试")

            params.prepayId.isBlank() ->
                throw IllegalArgumentException("支付信息异常，请稍后重试")

            params.packageValue.isBlank() ->
                throw IllegalArgumentException("支付信息异常，请稍后重试")

            // Beyond being non-blank, packageValue must match this literal exactly, case included.
            params.packageValue != "Sign=WXPay" ->
                throw IllegalArgumentException("支付信息异常，请稍后重试")

            params.nonceStr.isBlank() ->
                throw IllegalArgumentException("支付信息异常，请稍后重试")

            // The blank check must come before the digit check, because all on an empty string
            // returns true; "12a" fails the digit check, while "" is caught here.
            params.timeStamp.isBlank() ->
                throw IllegalArgumentException("支付信息异常，请稍后重试")

            !params.timeStamp.all { it.isDigit() } ->
                throw IllegalArgumentException("支付信息异常，请稍后重试")

            params.signType.isBlank() ->
                throw IllegalArgumentException("支付信息异常，请稍后重试")

            params.sign.isBlank() ->
                throw IllegalArgumentException("支付信息异常，请稍后重试")
        }
    }

    /**
     * getPackageInfo throws when the package is not found; every exception is read as not
     * installed.
     */
    private fun isWechatInstalledByPackageManager(): Boolean {
        return try {
            packageManager.getPackageInfo("com.tencent.mm", 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * When no app can handle the market URI, startActivity throws and the exception is ignored, so
     * the user sees only the earlier toast.
     */
    private fun openWechatInStoreIfPossible() {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.tencent.mm")
                )
            )
        } catch (_: Exception) {
        }
    }

    /**
     * The second payV2 argument asks the SDK to show its own loading indicator. The result map is
     * read only inside the posted block, so every view change happens on the main thread.
     */
    private fun launchAlipay(orderString: String) {
        payExecutor.execute {
            try {
                val payTask = PayTask(this@VipPayActivity)
                val result: Map<String, String> = payTask.payV2(orderString, true)

                mainHandler.post {
                    // A missing resultStatus becomes an empty string, which falls through to the
                    // failure branch.
                    val resultStatus = result["resultStatus"].orEmpty()

                    when (resultStatus) {
                        // Both statuses are confirmed against the server order status
                        "9000", "8000" -> {
                            Toast.makeText(
                                this@VipPayActivity,
                                "支付结果处理中，正在确认...",
                                Toast.LENGTH_SHORT
                            ).show()
                            startPollingOrderStatus()
                        }

                        "6001" -> {
                            restorePayButton()
                            Toast.makeText(
                                this@VipPayActivity,
                                "你已取消支付",
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        else -> {
                            restorePayButton()
                            Toast.makeText(
                                this@VipPayActivity,
                                "支付失败，请稍后重试",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            } catch (_: Exception) {
                mainHandler.post {
                    restorePayButton()
                    Toast.makeText(
                        this@VipPayActivity,
                        "暂时无法打开支付宝，请稍后重试",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * The count is reset so that each payment gets its own full retry budget; the first poll is
     * sent at once, without delay.
     */
    private fun startPollingOrderStatus() {
        pollCount = 0
        pollOrderStatus()
    }

    /**
     * A payment counts as confirmed when the server sets either the paid flag or a status of
     * "PAID". Any other status, an HTTP error and a network failure all go through retryPollOrStop
     * and use up the same budget.
     */
    private fun pollOrderStatus() {
        val orderNo = currentOrderNo
        if (orderNo.isNullOrBlank()) {
            restorePayButton()
            Toast.makeText(
                this,
                "暂时无法确认支付结果，请稍后查看会员状态",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        ApiClient.vipPaymentApi.getOrderStatus(orderNo)
            .enqueue(object : Callback<PaymentOrderStatusResponse> {

                override fun onResponse(
                    call: Call<PaymentOrderStatusResponse>,
                    response: Response<PaymentOrderStatusResponse>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        val body = response.body()!!

                        if (body.paid || body.status == "PAID") {
                            // The membership is saved locally before the UI refresh, so later
                            // screens read the new level and expiry even if the follow-up
                            // membership query fails.
                            AuthPrefs.setMembershipLevel(
                                this@VipPayActivity,
                                body.membershipLevel
                            )
                            AuthPrefs.setVipExpireTimeText(
                                this@VipPayActivity,
                                body.vipExpireAt
                            )

                            updateExpirePreviewTexts(body.vipExpireAt)
                            updatePageTitle(isMembershipActive(body.vipExpireAt))
                            // The button shows the success label here; queryMyMembershipAndFinish
                            // then closes the screen.
                            restorePayButton(success = true)

                            queryMyMembershipAndFinish()
                        } else {
                            retryPollOrStop()
                        }
                    } else {
                        retryPollOrStop()
                    }
                }

                override fun onFailure(call: Call<PaymentOrderStatusResponse>, t: Throwable) {
                    retryPollOrStop()
                }
            })
    }

    /**
     * pollCount is incremented before the check, so with a limit of 6 there are six polls in all:
     * the first one at once and five more, each 2000 ms after the previous failure. That makes 10
     * s of waiting plus request time before giving up.
     */
    private fun retryPollOrStop() {
        pollCount += 1
        if (pollCount >= 6) {
            restorePayButton()
            Toast.makeText(
                this,
                "支付结果未及时确认，请稍后在会员状态中查看",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        mainHandler.postDelayed({
            pollOrderStatus()
        }, 2000L)
    }

    /**
     * The order is already confirmed paid when this runs, so this query only refreshes the cached
     * membership. Success, HTTP error and network failure all show the success toast and close the
     * screen.
     */
    private fun queryMyMembershipAndFinish() {
        ApiClient.vipPaymentApi.getMyMembership()
            .enqueue(object : Callback<MyMembershipResponse> {

                override fun onResponse(
                    call: Call<MyMembershipResponse>,
                    response: Response<MyMembershipResponse>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        val body = response.body()!!
                        AuthPrefs.setMembershipLevel(
                            this@VipPayActivity,
                            body.membershipLevel
                        )
                        AuthPrefs.setVipExpireTimeText(
                            this@VipPayActivity,
                            body.vipExpireAt
                        )

                        updateExpirePreviewTexts(body.vipExpireAt)
                        updatePageTitle(isMembershipActive(body.vipExpireAt))
                    }

                    Toast.makeText(
                        this@VipPayActivity,
                        "会员开通成功",
                        Toast.LENGTH_LONG
                    ).show()

                    finish()
                }

                override fun onFailure(call: Call<MyMembershipResponse>, t: Throwable) {
                    Toast.makeText(
                        this@VipPayActivity,
                        "会员开通成功",
                        Toast.LENGTH_LONG
                    ).show()

                    finish()
                }
            })
    }

    /**
     * With the default false, the label goes back to the plan's purchase text; passing true shows
     * the fixed success label instead.
     */
    private fun restorePayButton(success: Boolean = false) {
        isPaying = false
        btnPay.isEnabled = true
        btnPay.text = if (success) {
            "会员已开通"
        } else {
            payButtonText()
        }
    }

    private fun updateProductUi() {
        btnPay.text = payButtonText()
        updateExpirePreviewTexts()
    }

    /**
     * For ONE_MONTH the label joins the prefix, the plan title and its price text in full-width
     * brackets, for example 立即开通一个月会员（6 元）.
     */
    private fun payButtonText(): String {
        return "立即开通${selectedPlan.title}（${selectedPlan.priceText}）"
    }

    /**
     * The cached expiry is shown at once, so the screen is filled even offline. A logged-in user
     * then gets a server refresh, and on network failure the cached view simply stays in place.
     */
    private fun loadMembershipPreview() {
        val localExpireText = AuthPrefs.getVipExpireTimeText(this)
        updateExpirePreviewTexts(localExpireText)
        updatePageTitle(isMembershipActive(localExpireText))

        if (!AuthPrefs.isLoggedIn(this)) {
            return
        }

        ApiClient.vipPaymentApi.getMyMembership()
            .enqueue(object : Callback<MyMembershipResponse> {

                override fun onResponse(
                    call: Call<MyMembershipResponse>,
                    response: Response<MyMembershipResponse>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        val body = response.body()!!
                        AuthPrefs.setMembershipLevel(
                            this@VipPayActivity,
                            body.membershipLevel
                        )
                        AuthPrefs.setVipExpireTimeText(
                            this@VipPayActivity,
                            body.vipExpireAt
                        )

                        updateExpirePreviewTexts(body.vipExpireAt)
                        updatePageTitle(isMembershipActive(body.vipExpireAt))
                    }
                }

                override fun onFailure(call: Call<MyMembershipResponse>, t: Throwable) {
                }
            })
    }

    /**
     * The default argument is read from AuthPrefs on every call, so updateProductUi always sees
     * the latest stored expiry without passing it.
     */
    private fun updateExpirePreviewTexts(expireAtText: String? = AuthPrefs.getVipExpireTimeText(this)) {
        val currentExpire = parseServerTime(expireAtText)
        val now = LocalDateTime.now()

        // A still-valid membership is extended from its expiry, otherwise from now
        val base = when {
            currentExpire == null -> now
            currentExpire.isAfter(now) -> currentExpire
            else -> now
        }

        val expectedExpire = base.plusMonths(selectedPlan.months)

        // The three texts cover no usable expiry, an active membership and a lapsed one; a lapsed
        // one still shows its old expiry date.
        tvCurrentExpireValue.text = when {
            currentExpire == null -> "当前不是有效会员，支付后立即生效"
            currentExpire.isAfter(now) -> formatDisplayTime(currentExpire)
            else -> "已于 ${formatDisplayTime(currentExpire)} 到期"
        }

        tvExpectedExpireValue.text = formatDisplayTime(expectedExpire)
    }

    /**
     * A null, blank or unparseable text counts as inactive; isAfter is strict, so an expiry equal
     * to the current instant is also inactive.
     */
    private fun isMembershipActive(expireAtText: String?): Boolean {
        val expireTime = parseServerTime(expireAtText) ?: return false
        return expireTime.isAfter(LocalDateTime.now())
    }

    /**
     * Input is trimmed first. Any text that neither the ISO parser nor serverTimeFormatter accepts
     * yields null instead of throwing, so callers treat it as no membership.
     */
    private fun parseServerTime(value: String?): LocalDateTime? {
        val text = value?.trim().orEmpty()
        if (text.isBlank()) return null

        return try {
            LocalDateTime.parse(text)
        } catch (_: Exception) {
            try {
                LocalDateTime.parse(text, serverTimeFormatter)
            } catch (_: Exception) {
                null
            }
        }
    }

    private fun formatDisplayTime(value: LocalDateTime): String {
        return value.format(displayTimeFormatter)
    }

    /**
     * shutdownNow interrupts a running payV2 task and drops queued ones; removing every handler
     * message cancels pending poll retries and Alipay results that have not yet been delivered to
     * the destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        payExecutor.shutdownNow()
        mainHandler.removeCallbacksAndMessages(null)
    }
}
