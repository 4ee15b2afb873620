package com.melnodor.senseysbrowser

import android.speech.tts.TextToSpeech
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/** The voice object outlives a test's application: its engine is made again for the next test. */
fun freshWelcomeVoice() {
    for (name in listOf("tts", "ttsReady", "pendingSpeech")) {
        WelcomeVoiceManager::class.java.getDeclaredField(name).apply { isAccessible = true }
            .set(WelcomeVoiceManager, if (name == "ttsReady") false else null)
    }
}

fun spokenTexts(): List<String> =
    ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList } ?: emptyList()

/** Runs the main looper and answers the engine's start until [count] texts were spoken, or 3 s passed. */
fun awaitSpoken(count: Int): List<String> {
    val end = System.currentTimeMillis() + 3000
    while (System.currentTimeMillis() < end && spokenTexts().size < count) {
        ShadowLooper.idleMainLooper()
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener?.onInit(TextToSpeech.SUCCESS) }
        Thread.sleep(20)
    }
    return spokenTexts()
}
