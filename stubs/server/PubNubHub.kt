/*
 * Local stand-in for the unreachable PubNub servers: the REST calls that pubnub-gson 4.21.0 makes
 * (v2 subscribe long poll, presence leave and heartbeat, push channel add and remove), answered
 * from the messages that the local server's own state changes publish here.
 */
package com.dorbetix.stubs.server

import com.google.gson.JsonElement

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Keeps the latest published messages with their timetokens (17 digits: epoch milliseconds times
 * 10,000) and hands them to subscribe long polls, as the real subscribe endpoint does.
 */
class PubNubHub(private val pollMillis: Long = 60_000) {

    private class Entry(val timetoken: Long, val channel: String, val payload: JsonElement)

    private val lock = ReentrantLock()
    private val arrived = lock.newCondition()
    private val entries = ArrayDeque<Entry>()
    private var lastTimetoken = 0L
    private var open = true

    /** Push registrations: device token to channels, as the push add/remove calls leave them. */
    private val pushChannels = mutableMapOf<String, MutableSet<String>>()

    fun publish(channel: String, payload: JsonElement): Long = lock.withLock {
        val timetoken = nextTimetoken()
        entries.addLast(Entry(timetoken, channel, payload))
        while (entries.size > MAX_KEPT) entries.removeFirst()
        arrived.signalAll()
        timetoken
    }

    /**
     * The subscribe envelope for [channels] after [since]: a handshake (timetoken 0) answers at
     * once with the current timetoken; otherwise it waits until a message arrives on one of the
     * channels, or the poll time runs out and it answers with no messages.
     */
    fun subscribe(subscribeKey: String, channels: Set<String>, since: Long): Map<String, Any> {
        lock.withLock {
            if (since == 0L) return envelope(subscribeKey, currentTimetoken(), emptyList())
            val deadline = System.currentTimeMillis() + pollMillis
            while (open) {
                val found = entries.filter { it.timetoken > since && it.channel in channels }
                if (found.isNotEmpty()) return envelope(subscribeKey, found.last().timetoken, found)
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                arrived.await(left, TimeUnit.MILLISECONDS)
            }
            return envelope(subscribeKey, since, emptyList())
        }
    }

    /** Adds or removes [channels] for push to [device]; returns what the device is left with. */
    fun changePush(device: String, add: Collection<String>, remove: Collection<String>): Set<String> =
            synchronized(pushChannels) {
                val set = pushChannels.getOrPut(device) { mutableSetOf() }
                set.addAll(add)
                set.removeAll(remove.toSet())
                set.toSet()
            }

    fun pushChannels(device: String): Set<String> = synchronized(pushChannels) { pushChannels[device].orEmpty().toSet() }

    fun removeDevice(device: String) {
        synchronized(pushChannels) { pushChannels.remove(device) }
    }

    fun close() = lock.withLock {
        open = false
        arrived.signalAll()
    }

    private fun envelope(subscribeKey: String, timetoken: Long, messages: List<Entry>) = mapOf(
            "t" to mapOf("t" to timetoken.toString(), "r" to REGION),
            "m" to messages.map {
                mapOf("a" to "1", "f" to 0, "i" to PUBLISHER, "p" to mapOf("t" to it.timetoken.toString(), "r" to REGION),
                        "k" to subscribeKey, "c" to it.channel, "b" to it.channel, "d" to it.payload)
            })

    /** Also kept as the last timetoken: a message published in the same millisecond comes after it. */
    private fun currentTimetoken(): Long {
        lastTimetoken = maxOf(lastTimetoken, System.currentTimeMillis() * 10_000)
        return lastTimetoken
    }

    private fun nextTimetoken(): Long {
        lastTimetoken = maxOf(lastTimetoken + 1, System.currentTimeMillis() * 10_000)
        return lastTimetoken
    }

    private companion object {
        const val MAX_KEPT = 2_000
        const val REGION = 1
        const val PUBLISHER = "local-server"
    }
}
