/*
 * The settings dialog (weather location: automatic through GPS, or a typed city) and the
 * welcome-voice dialog, built in code over SmartWeatherHelper's and WelcomeVoiceManager's settings.
 */
package com.melnodor.senseysbrowser

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

object SettingsDialogs {

    private fun column(activity: Activity) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(32, 16, 32, 16)
    }

    private fun field(activity: Activity, hint: String, value: String) =
        EditText(activity).apply { this.hint = hint; setText(value) }

    private fun check(activity: Activity, label: String, on: Boolean) =
        CheckBox(activity).apply { text = label; isChecked = on }

    /** Location mode for the weather; in manual mode the typed city is looked up and saved. */
    fun showSettingsDialog(activity: Activity) {
        val manual = SmartWeatherHelper.getLocationMode(activity) == SmartWeatherHelper.LOC_MODE_MANUAL
        val box = column(activity)
        val modes = RadioGroup(activity)
        val auto = RadioButton(activity).apply { text = "Otomatik (GPS)"; id = 1 }
        val byCity = RadioButton(activity).apply { text = "Elle seçilen şehir"; id = 2 }
        modes.addView(auto)
        modes.addView(byCity)
        modes.check(if (manual) 2 else 1)
        val saved = TextView(activity).apply { text = "Kayıtlı şehir: " + SmartWeatherHelper.getManualCityName(activity).ifBlank { "—" } }
        val city = field(activity, "İlçe veya şehir", "")
        val province = field(activity, "İl (isteğe bağlı)", "")
        val result = TextView(activity)
        listOf(modes, saved, city, province, result).forEach { box.addView(it) }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Ayarlar")
            .setView(ScrollView(activity).apply { addView(box) })
            .setPositiveButton("Kaydet", null)
            .setNegativeButton("Kapat", null)
            .create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (modes.checkedRadioButtonId == 1) {
                SmartWeatherHelper.setLocationMode(activity, SmartWeatherHelper.LOC_MODE_AUTO)
                if (SmartWeatherHelper.hasLocationPermission(activity)) SmartWeatherHelper.refreshWeatherAsync(activity, true)
                else SmartWeatherHelper.requestLocationPermissionFromAnyContext(activity)
                dialog.dismiss()
                return@setOnClickListener
            }
            result.text = "Aranıyor..."
            SmartWeatherHelper.searchAndSaveManualCity(activity, city.text.toString(), province.text.toString()) { found ->
                activity.runOnUiThread {
                    if (found.success) {
                        result.text = "Kaydedildi: ${found.displayName} (${"%.3f".format(found.latitude)}, ${"%.3f".format(found.longitude)})"
                        saved.text = "Kayıtlı şehir: " + SmartWeatherHelper.getManualCityName(activity)
                        SmartWeatherHelper.refreshWeatherAsync(activity, true)
                    } else {
                        result.text = found.errorMessage ?: "Konum bulunamadı."
                    }
                }
            }
        }
    }

    /** The welcome voice: on or off, its texts, trigger mode, smart time greeting and weather add-ons. */
    fun showWelcomeDialog(activity: Activity) {
        val w = WelcomeVoiceManager
        val box = column(activity)
        val enabled = check(activity, "Karşılama sesi açık", w.isEnabled(activity))
        val message = field(activity, "Mesaj", w.getMessage(activity))
        val title = field(activity, "Hitap (ör. Kaptan)", w.getUserTitle(activity))
        val template = field(activity, "Selamlama şablonu", w.getGreetingTemplate(activity))
        val triggers = RadioGroup(activity)
        val btOrCar = RadioButton(activity).apply { text = "Bluetooth veya araç modu"; id = 1 }
        val carOnly = RadioButton(activity).apply { text = "Yalnız araç modu"; id = 2 }
        triggers.addView(btOrCar)
        triggers.addView(carOnly)
        triggers.check(if (w.getTriggerMode(activity) == WelcomeVoiceManager.TRIGGER_CAR_ONLY) 2 else 1)
        val smartTime = check(activity, "Saate göre selamlama", w.isSmartTimeGreetingEnabled(activity))
        val weather = check(activity, "Hava durumu eklentileri", w.isWeatherMasterEnabled(activity))
        val current = check(activity, "Anlık hava", w.isCurrentWeatherEnabled(activity))
        val rain = check(activity, "Yağış tahmini", w.isRainForecastEnabled(activity))
        val daily = check(activity, "Günlük özet", w.isDailySummaryEnabled(activity))
        listOf(enabled, message, title, template, triggers, smartTime, weather, current, rain, daily).forEach { box.addView(it) }

        fun save() {
            activity.getSharedPreferences(WelcomeVoiceManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(WelcomeVoiceManager.KEY_ENABLED, enabled.isChecked)
                .putString(WelcomeVoiceManager.KEY_MESSAGE, message.text.toString().trim())
                .putString(WelcomeVoiceManager.KEY_USER_TITLE, title.text.toString().trim())
                .putString(WelcomeVoiceManager.KEY_GREETING_TEMPLATE, template.text.toString().trim())
                .putString(WelcomeVoiceManager.KEY_TRIGGER_MODE,
                    if (triggers.checkedRadioButtonId == 2) WelcomeVoiceManager.TRIGGER_CAR_ONLY else WelcomeVoiceManager.TRIGGER_BT_OR_CAR)
                .putBoolean(WelcomeVoiceManager.KEY_SMART_TIME_GREETING, smartTime.isChecked)
                .putBoolean(WelcomeVoiceManager.KEY_WEATHER_MASTER, weather.isChecked)
                .putBoolean(WelcomeVoiceManager.KEY_CURRENT_WEATHER, current.isChecked)
                .putBoolean(WelcomeVoiceManager.KEY_RAIN_FORECAST, rain.isChecked)
                .putBoolean(WelcomeVoiceManager.KEY_DAILY_SUMMARY, daily.isChecked)
                .commit()
            // As at startup: weather add-ons in automatic mode need the location.
            if (w.hasAnyWeatherAddonEnabled(activity) &&
                SmartWeatherHelper.getLocationMode(activity) == SmartWeatherHelper.LOC_MODE_AUTO &&
                !SmartWeatherHelper.hasLocationPermission(activity)
            ) SmartWeatherHelper.requestLocationPermissionFromAnyContext(activity)
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle("Karşılama Sesi")
            .setView(ScrollView(activity).apply { addView(box) })
            .setPositiveButton("Kaydet") { _, _ -> save() }
            .setNeutralButton("Dinle", null)
            .setNegativeButton("Kapat", null)
            .create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            save()
            WelcomeVoiceManager.speakNow(activity, SmartWeatherHelper.composeGreetingSpeech(activity, forPreview = true))
        }
    }
}
