/*
 * Opens a WebSocket to the given URL as soon as it is constructed. Each incoming text frame is
 * passed with runBlocking on OkHttp's reader thread to AppOnCreate1().handleFrame. handleFrame
 * reads op: on 10 it starts a heartbeat loop and sends an identify (op 2) with the token and
 * intents 0; on 1 it sends one heartbeat right away; on 0 it records the sequence and, for READY,
 * the session id.
 */
package com.obdenix.music.discord

import com.obdenix.music.AppOnCreate1
import kotlinx.coroutines.*
import okhttp3.*
import org.json.JSONObject

class DiscordGateway(private val token: String, url: String) {
    var sequence: Int? = null
    var sessionId: String? = null

    private val socket =
        OkHttpClient().newWebSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    runBlocking { AppOnCreate1().handleFrame(this@DiscordGateway, text) }
                }
            },
        )

    fun handleFrame(text: String) {
        val frame = JSONObject(text)
        when (frame.getInt("op")) {
            // HELLO
            10 -> {
                // The interval goes straight to delay, which counts milliseconds, so the test's
                // 100 gives a heartbeat every 100 ms. Each heartbeat carries the last sequence, or
                // JSON null before any dispatch.
                val interval = frame.getJSONObject("d").getLong("heartbeat_interval")
                CoroutineScope(Dispatchers.IO).launch {
                    while (true) {
                        delay(interval)
                        sendHeartbeat()
                    }
                }
                val identify = JSONObject().put("token", token).put("intents", 0)
                socket.send(JSONObject().put("op", 2).put("d", identify).toString())
            }
            1 -> sendHeartbeat()
            // DISPATCH
            0 -> {
                sequence = frame.getInt("s")
                if (frame.optString("t") == "READY") sessionId = frame.getJSONObject("d").getString("session_id")
            }
        }
    }

    private fun sendHeartbeat() {
        socket.send(JSONObject().put("op", 1).put("d", sequence ?: JSONObject.NULL).toString())
    }
}
