package com.example.howtospell

import org.junit.Before
import stubs.StubServer

/**
 * Starts the stub backend once per Robolectric sandbox and points ServerConfig at it, before the
 * app's classes first read ServerConfig. Every test that reaches the app's network extends this.
 */
abstract class StubBackedTest {
    protected val stub: StubServer get() = StubBackend.server

    @Before fun startStub() {
        StubBackend.server
    }
}

object StubBackend {
    val server: StubServer by lazy {
        StubServer.start(0).also { System.setProperty("howtospell.server", it.hostPort) }
    }
}
