package stubs

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse

/** One piece of feedback as received (fields of FeedbackSubmitRequest) plus the sender's phone. */
data class FeedbackEntry(
    val content: String,
    val page: String?,
    val dictType: String?,
    val platform: String?,
    val appVersion: String?,
    val buildCode: Long?,
    val osVersion: String?,
    val sdkInt: Long?,
    val packageName: String?,
    val locale: String?,
    val timestamp: Long?,
    val phone: String?,
    val receivedAt: String
)

/** POST api/feedback -> FeedbackSubmitResponse; feedback is kept in memory. */
class FeedbackBox(private val stub: StubServer) {

    private val list = CopyOnWriteArrayList<FeedbackEntry>()

    fun entries(): List<FeedbackEntry> = list.toList()

    fun submit(r: Req): MockResponse {
        r.requireMethod("POST")
        val b = r.bodyJson()
        val content = b.str("content")?.trim() ?: throw HttpError(400, "反馈内容不能为空")
        if (content.length > 2000) throw HttpError(400, "反馈内容过长")
        val entry = FeedbackEntry(
            content, b.str("page"), b.str("dictType"), b.str("platform"), b.str("appVersion"),
            b.long("buildCode"), b.str("osVersion"), b.long("sdkInt"), b.str("packageName"),
            b.str("locale"), b.long("timestamp"), stub.auth.accountOf(r)?.phone, StubServer.now()
        )
        list.add(entry)
        StubServer.log("feedback #${list.size} from ${entry.phone ?: "guest"} on ${entry.page}: ${content.take(80)}")
        return StubServer.json(mapOf("success" to true, "message" to "反馈已提交，感谢支持（第 ${list.size} 条）"))
    }
}
