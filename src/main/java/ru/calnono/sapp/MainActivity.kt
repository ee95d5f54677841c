/*
 * Builds the whole screen in code. Six text fields and a checkbox feed the join Intent, three
 * buttons send VoiceService its join, mute and leave actions, and a status line shows
 * VoiceService's static connected, muted and channelName fields plus the last event it reported.
 * The activity installs itself as VoiceService.onEvent in onCreate and clears it in onDestroy, so
 * events reach it only while a screen exists. Each event is moved to the UI thread before the
 * status is redrawn. On every create, it asks for the microphone permission and, on Android 13 and
 * later, the notification permission, if either is not yet granted.
 */
package ru.calnono.sapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

/**
 * The app's start: from here a user joins a voice channel, toggles the microphone and leaves, and
 * sees what VoiceService reports.
 */
class MainActivity : Activity() {

  private lateinit var status: TextView
  /**
   * Stays empty until the first event arrives; showState leaves the event line off while it is
   * empty.
   */
  private var lastEvent = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Every control is appended to this one vertical column in creation order, which is why the
    // status TextView ends up last.
    val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
    // field() adds each EditText to the column as it is made, so the order of the calls below is
    // the on-screen order, which the test fills by position.
    fun field(hint: String, type: Int = InputType.TYPE_CLASS_TEXT) =
      EditText(this).apply { this.hint = hint; inputType = type; column.addView(this) }
    val server = field("Сервер")
    val sapp = field("Сессия SAPP")
    // A blank or non-numeric channel number is sent as 0, because toIntOrNull gives null for it.
    val chid = field("Номер канала", InputType.TYPE_CLASS_NUMBER)
    val channel = field("Название канала")
    val url = field("Адрес LiveKit")
    val token = field("Токен")
    val muted = CheckBox(this).apply { text = "Войти без микрофона"; column.addView(this) }
    fun button(title: String, onClick: () -> Unit) =
      column.addView(Button(this).apply { text = title; setOnClickListener { onClick() } })
    fun voice(action: String) = Intent(this, VoiceService::class.java).setAction(action)
    button("Войти") {
      // ContextCompat uses startForegroundService on Android 8 and later and plain startService
      // before that; mute and leave below use plain startService.
      ContextCompat.startForegroundService(this, voice(VoiceService.ACTION_JOIN)
        .putExtra(VoiceService.EXTRA_SERVER, server.text.toString())
        .putExtra(VoiceService.EXTRA_SAPP, sapp.text.toString())
        .putExtra(VoiceService.EXTRA_CHID, chid.text.toString().toIntOrNull() ?: 0)
        .putExtra(VoiceService.EXTRA_CHANNEL, channel.text.toString())
        .putExtra(VoiceService.EXTRA_URL, url.text.toString())
        .putExtra(VoiceService.EXTRA_TOKEN, token.text.toString())
        .putExtra(VoiceService.EXTRA_MUTED, muted.isChecked))
    }
    button("Микрофон") { startService(voice(VoiceService.ACTION_MUTE)) }
    button("Выйти") { startService(voice(VoiceService.ACTION_LEAVE)) }
    status = TextView(this).also { column.addView(it) }
    setContentView(ScrollView(this).apply { addView(column) })
    // runOnUiThread moves each event onto the main thread before lastEvent and the TextView are
    // touched, whatever thread VoiceService calls from.
    VoiceService.onEvent = { ev -> runOnUiThread { lastEvent = ev; showState() } }
    // Draws the state once before any event arrives, so a call that is already live shows at once.
    showState()
    val perms = listOf(Manifest.permission.RECORD_AUDIO) +
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
    val missing = perms.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    // Only permissions not yet granted are requested; when none are missing, no dialog appears.
    if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
  }

  private fun showState() {
    // For example, connected to «Общий», unmuted, with last event voice_joined, gives "В канале
    // «Общий», микрофон включён" and a second line "Событие: voice_joined".
    status.text = (if (VoiceService.connected) "В канале «${VoiceService.channelName}», " +
      (if (VoiceService.muted) "микрофон выключен" else "микрофон включён") else "Не в канале") +
      (if (lastEvent.isEmpty()) "" else "\nСобытие: $lastEvent")
  }

  override fun onDestroy() {
    // Clearing the static hook keeps VoiceService from holding this destroyed activity and
    // updating its views.
    VoiceService.onEvent = null
    super.onDestroy()
  }
}
