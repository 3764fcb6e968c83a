/*
 * Connects to a Listen Together WebSocket server. When the socket opens, it sends a join message
 * with the saved device name, or Build.MODEL if none is saved. Each message received becomes a
 * ListenTogetherEvent in eventQueue. The init block passes the client to
 * AppOnCreate1().forwardEvents on an IO coroutine, and readers watch events, the read-only view of
 * _events.
 */
package com.obdenix.music.listentogether

import android.content.Context
import android.os.Build
import com.obdenix.music.AppOnCreate1
import com.obdenix.music.constants.ListenTogetherDeviceNameKey
import com.obdenix.music.utils.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import okhttp3.*
import org.json.JSONObject

data class ListenTogetherEvent(val type: String, val payload: String)

class ListenTogetherClient(private val context: Context, private val url: String) {
    /**
     * The channel is UNLIMITED, so trySend from the socket thread cannot fail for lack of space.
     */
    val eventQueue = Channel<ListenTogetherEvent>(Channel.UNLIMITED)
    /**
     * The flow has no replay and no buffer, so a value emitted while nobody is collecting is lost.
     */
    val _events = MutableSharedFlow<ListenTogetherEvent>()
    val events = _events.asSharedFlow()

    init {
        CoroutineScope(Dispatchers.IO).launch { AppOnCreate1().forwardEvents(this@ListenTogetherClient) }
    }

    fun connect(): WebSocket =
        OkHttpClient().newWebSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    val name = runBlocking { context.dataStore.get(ListenTogetherDeviceNameKey, Build.MODEL) }
                    webSocket.send(JSONObject().put("type", "join").put("payload", name).toString())
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    val message = JSONObject(text)
                    // payload is kept as JSON text whatever its type: an object becomes
                    // {"id":"s1"}, and a string such as x stays x.
                    eventQueue.trySend(ListenTogetherEvent(message.getString("type"), message.get("payload").toString()))
                }
            },
        )
}
