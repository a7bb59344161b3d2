/*
 * Checks that the address the stub backend set as a system property is what every ServerConfig URL
 * is built from.
 */
package com.example.howtospell.api

import com.example.howtospell.ServerConfig
import com.example.howtospell.StubBackedTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerSettingTest : StubBackedTest() {
    @Test fun serverPropertyPointsEveryUrlAtThatAddress() {
        assertEquals("http://${stub.hostPort}/", ServerConfig.BASE_HTTP_URL)
        assertEquals("ws://${stub.hostPort}/ws/tts", ServerConfig.WS_TTS_URL)
        assertEquals("ws://${stub.hostPort}/ws/asr", ServerConfig.WS_ASR_URL)
    }
}
