// Plain stand-in for the personal (cloned) voice: no voice is cloned. create keeps the uploaded
// recording's size and hands out ids; the "sample" is a tone rendered by SpeechRenderingStandIn.
package stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class PersonalVoiceStandIn(private val stub: StubServer) {

    private class Voice(val speakerProfileId: String, val personalVoiceId: String, val consentId: String, val projectId: String, val talent: String, val locale: String, val audioBytes: Long)

    private val byAccount = ConcurrentHashMap<Long, Voice>()

    private fun byProfile(id: String): Voice? = byAccount.values.firstOrNull { it.speakerProfileId == id }

    fun handle(r: Req, action: String): MockResponse = when (action) {
        "profile" -> {
            r.requireMethod("GET")
            val acc = stub.auth.requireAccount(r)
            StubServer.json(mapOf("speakerProfileId" to byAccount[acc.id]?.speakerProfileId))
        }
        "sample/status" -> {
            r.requireMethod("GET")
            StubServer.json(mapOf("exists" to (byProfile(r.required("speakerProfileId")) != null)))
        }
        "sample" -> {
            r.requireMethod("GET")
            val v = byProfile(r.required("speakerProfileId")) ?: throw HttpError(404, "试听音频不存在")
            MockResponse().setHeader("Content-Type", "audio/wav")
                .setBody(Buffer().write(SpeechRenderingStandIn.wav("${v.talent}的专属音色试听", v.locale)))
        }
        "create" -> create(r)
        "delete" -> {
            r.requireMethod("POST")
            val acc = stub.auth.requireAccount(r)
            val b = r.bodyJson()
            val v = byAccount[acc.id]
            if (v != null && v.speakerProfileId == b.str("speakerProfileId")) byAccount.remove(acc.id)
            StubServer.empty(200)
        }
        else -> throw HttpError(404, "no such path: ${r.path}")
    }

    private fun create(r: Req): MockResponse {
        r.requireMethod("POST")
        val acc = stub.auth.requireAccount(r)
        val boundary = r.raw.getHeader("Content-Type")?.let { Regex("boundary=\"?([^\";]+)\"?").find(it)?.groupValues?.get(1) }
            ?: throw HttpError(400, "需要 multipart/form-data")
        val fields = HashMap<String, String>()
        var audioBytes = 0L
        MultipartReader(Buffer().write(r.bodyBytes), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                if (name == "audio") audioBytes = part.body.readByteArray().size.toLong()
                else fields[name] = part.body.readUtf8()
            }
        }
        if (audioBytes == 0L) throw HttpError(400, "缺少录音")
        val id = { p: String -> p + "-" + UUID.randomUUID().toString().take(8) }
        val v = Voice(id("spk"), id("pv"), id("consent"), id("proj"), fields["voiceTalentName"] ?: "用户", fields["locale"] ?: "zh-CN", audioBytes)
        byAccount[acc.id] = v
        StubServer.log("personal voice ${v.speakerProfileId} for ${acc.phone} from $audioBytes bytes (${v.locale})")
        return StubServer.json(
            linkedMapOf("speakerProfileId" to v.speakerProfileId, "personalVoiceId" to v.personalVoiceId, "consentId" to v.consentId, "projectId" to v.projectId)
        )
    }
}
