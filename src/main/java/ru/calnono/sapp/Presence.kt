/*
 * Reports call presence to the SAPP server over HTTP. start posts a presence report at once and
 * then 30 s after each one ends, setMuted queues an extra report, and stop cancels the schedule
 * and posts one leave. All requests run in order on one thread, so a leave waits behind any queued
 * report. The report and leave lambdas capture the server, session and channel of the latest
 * start, while muted is read when each report is sent.
 */
package ru.calnono.sapp

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Tells the SAPP server that the user is in a voice channel, and whether muted, while a call lasts.
 * Requests run on one background thread, and a failed one is dropped.
 */
object Presence {
  private val worker = Executors.newSingleThreadScheduledExecutor()
  private var reports: ScheduledFuture<*>? = null
  private var report = {}
  private var leave = {}
  @Volatile private var muted = false

  fun start(server: String, sapp: String, chid: Int, muted: Boolean) {
    // cancel(false) lets a report that is already running finish; a second start replaces the
    // schedule without sending a leave.
    reports?.cancel(false); reports = null
    this.muted = muted
    // A blank server means no reporting: reports stays null, so later setMuted and stop calls do
    // nothing.
    if (server.isBlank()) return
    report = { post(server, sapp, "presence", "{\"chid\":$chid,\"muted\":${Presence.muted}}") }
    leave = { post(server, sapp, "leave", "{\"chid\":$chid}") }
    reports = worker.scheduleWithFixedDelay(report, 0, 30, TimeUnit.SECONDS)
  }

  fun setMuted(muted: Boolean) {
    this.muted = muted
    if (reports != null) worker.execute(report)
  }

  fun stop() {
    val r = reports ?: return
    r.cancel(false); reports = null
    worker.execute(leave)
  }

  private fun post(server: String, sapp: String, path: String, json: String) {
    try {
      val c = URL("${server.trimEnd('/')}/api/voice/$path").openConnection() as HttpURLConnection
      c.requestMethod = "POST"
      c.doOutput = true
      c.connectTimeout = 10000
      c.readTimeout = 10000
      c.setRequestProperty("Content-Type", "application/json")
      c.setRequestProperty("Cookie", "sapp=$sapp")
      c.outputStream.use { it.write(json.toByteArray()) }
      // Reading the response code completes the request; any failure, including a malformed URL,
      // is swallowed below.
      c.responseCode
      c.disconnect()
    } catch (_: Throwable) {}
  }
}
