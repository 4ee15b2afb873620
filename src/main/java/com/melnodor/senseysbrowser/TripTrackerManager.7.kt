/*
 * Keeps an in-memory list of completed trips and turns it into shareable outputs: a rendered PNG
 * card, clipboard text, a JSON backup and a semicolon-separated CSV table, and it can merge a JSON
 * backup back into the list. File rendering, writing and reading run on one background thread,
 * while every Toast and chooser launch is posted to the main looper. Exported files go into a
 * trip_exports folder under the cache directory and are shared through a FileProvider URI whose
 * authority is the package name plus ".fileprovider". An import merges by trip id, re-sorts newest
 * first, persists the list and then notifies state listeners.
 */
package com.melnodor.senseysbrowser

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

object TripTrackerManager {

    /**
     * Copy-on-write, so the UI thread can iterate while the executor replaces the contents.
     * Background tasks work on a toList() snapshot taken before they start.
     */
    private val savedTrips = CopyOnWriteArrayList<CompletedTripRecord>()

    /**
     * Toasts and chooser launches must run on the main thread, so every background path posts them
     * through this handler.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs export and import tasks one at a time, in the order they were
     * submitted.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Runs on the calling thread. appCtx is used for rendering and the FileProvider lookup, while
     * activityContext is used only to launch the chooser. Any failure, including getUriForFile
     * rejecting a file outside the configured provider paths, ends in a Toast.
     */
    private fun shareTripAsVisualCardTask(appCtx: Context, trip: CompletedTripRecord, activityContext: Context) {
        try {
            val cardFile = TripShareCardRenderer.renderTripCardPng(appCtx, trip)
            val authority = "${appCtx.packageName}.fileprovider"
            val cardUri = FileProvider.getUriForFile(appCtx, authority, cardFile)

            val shareText = buildShareTextForTrip(trip)

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, cardUri)
                putExtra(Intent.EXTRA_TEXT, shareText)
                putExtra(Intent.EXTRA_SUBJECT, "Sensey's Auto Sürüş Raporu")
                // Without this flag the receiving app could not open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooser = Intent.createChooser(shareIntent, "Görsel Sürüş Kartını Paylaş")
            mainHandler.post {
                launchChooserFromAnyContext(activityContext, chooser)
            }
        } catch (e: Exception) {
            mainHandler.post {
                Toast.makeText(appCtx, "⚠️ Görsel kart oluşturulamadı: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * An unknown trip id returns silently with no Toast. The text is built on the caller's thread,
     * and only the clipboard write happens on the main thread.
     */
    fun copyTripReportToClipboard(context: Context, tripId: String) {
        val appCtx = context.applicationContext
        val trip = findTripById(appCtx, tripId) ?: return
        val shareText = buildShareTextForTrip(trip, appCtx)
        
        mainHandler.post {
            try {
                val clipboard = appCtx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                if (clipboard != null) {
                    val clip = ClipData.newPlainText("Sürüş Raporu", shareText)
                    clipboard.setPrimaryClip(clip)
                }
                // Shown even when no ClipboardManager is available. Exceptions inside this block
                // are swallowed.
                Toast.makeText(appCtx, "📋 Sürüş raporu panoya kopyalandı!", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {}
        }
    }

    /**
     * The snapshot is taken before the task is queued, so trips saved afterwards are not in this
     * file. With no trips, only a Toast is shown and no file is written.
     */
    fun exportBackupJsonAndShare(context: Context) {
        val appCtx = context.applicationContext
        ensureInitialized(appCtx)
        val snapshot = savedTrips.toList()
        if (snapshot.isEmpty()) {
            mainHandler.post {
                Toast.makeText(appCtx, "⚠️ Yedeklenecek kayıtlı seyahat bulunamadı.", Toast.LENGTH_SHORT).show()
            }
            return
        }

        ioExecutor.execute {
            try {
                val arr = JSONArray()
                snapshot.forEach { arr.put(it.toJson()) }

                val root = JSONObject()
                root.put("app", "SenseysAutoBrowser")
                // Import reads only the "trips" array, so these header fields are informational.
                root.put("backupVersion", 2)
                root.put("exportedAtMs", System.currentTimeMillis())
                root.put("config", getConfig(appCtx).toJson())
                root.put("trips", arr)

                // Locale.US keeps the digits ASCII. With minute resolution, two exports in the
                // same minute get the same name, and writeText overwrites the earlier file.
                val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
                val outDir = File(appCtx.cacheDir, "trip_exports").apply { mkdirs() }
                val outFile = File(outDir, "senseys_seyahat_yedegi_$stamp.json")
                // Written with an indent of 2 so the backup is readable.
                outFile.writeText(root.toString(2), Charsets.UTF_8)

                val authority = "${appCtx.packageName}.fileprovider"
                val outUri = FileProvider.getUriForFile(appCtx, authority, outFile)

                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/json"
                    putExtra(Intent.EXTRA_STREAM, outUri)
                    putExtra(Intent.EXTRA_SUBJECT, "Sensey's Auto Seyahat Yedeği ($stamp)")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                val chooser = Intent.createChooser(shareIntent, "Seyahat Yedeğini (JSON) Kaydet / Paylaş")
                mainHandler.post {
                    // Uses the caller's context rather than appCtx, so an Activity caller launches
                    // the chooser in its own task.
                    launchChooserFromAnyContext(context, chooser)
                }
            } catch (e: Exception) {
                mainHandler.post {
                    Toast.makeText(appCtx, "⚠️ Yedek dosyası oluşturulamadı: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The picker is always started through MusicPermissionActivity with the application context.
     * The Toast only tells a non-Activity caller where the picker appeared.
     */
    fun launchImportBackupPicker(context: Context) {
        val appCtx = context.applicationContext
        // Seçici her zaman MusicPermissionActivity üzerinden telefonda açılır
        if (context !is Activity) {
            Toast.makeText(appCtx, "📱 Yedek dosyası seçici telefonunuzda açıldı.", Toast.LENGTH_LONG).show()
        }
        MusicPermissionActivity.launchTripBackupPickerOnPhone(appCtx)
    }

    fun importTripsBackupFromUri(context: Context, uri: Uri) {
        val appCtx = context.applicationContext
        ensureInitialized(appCtx)

        ioExecutor.execute {
            try {
                // A null stream becomes an empty string, so it takes the same "empty file" path as
                // a blank file.
                val raw = appCtx.contentResolver.openInputStream(uri)
                    ?.use { it.bufferedReader(Charsets.UTF_8).readText() }
                    ?.trim()
                    .orEmpty()

                if (raw.isEmpty()) {
                    mainHandler.post {
                        Toast.makeText(appCtx, "⚠️ Seçilen yedek dosyası boş.", Toast.LENGTH_SHORT).show()
                    }
                    return@execute
                }

                // A leading UTF-8 BOM would otherwise make the JSONObject constructor fail.
                val cleanRaw = raw.removePrefix("\uFEFF").trim()
                // Malformed JSON throws here and is reported by the catch below.
                val root = JSONObject(cleanRaw)
                val arr = root.optJSONArray("trips") ?: run {
                    mainHandler.post {
                        Toast.makeText(appCtx, "⚠️ Geçerli bir Sensey's seyahat yedeği bulunamadı.", Toast.LENGTH_LONG).show()
                    }
                    return@execute
                }

                // add() returns false for an id already seen, so both trips already on the device
                // and repeats inside the file are skipped. The first copy wins. Example: the
                // device holds A and B, and the file lists B, C, C, so only one C is imported.
                val existingIds = savedTrips.map { it.id }.toMutableSet()
                val imported = mutableListOf<CompletedTripRecord>()

                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    // Entries that are not objects, or that fromJson rejects, are dropped without
                    // a message.
                    val record = CompletedTripRecord.fromJson(obj) ?: continue
                    if (existingIds.add(record.id)) {
                        imported.add(record)
                    }
                }

                if (imported.isNotEmpty()) {
                    // Rebuilds the whole list newest first by start time, so imported trips
                    // interleave with existing ones.
                    val merged = (savedTrips.toList() + imported)
                        .sortedByDescending { it.startTimeMs }
                    savedTrips.clear()
                    savedTrips.addAll(merged)
                    // Persisting happens only when something new arrived.
                    persistHistoryAsync(appCtx)
                }

                mainHandler.post {
                    val msg = if (imported.isNotEmpty()) {
                        "✅ ${imported.size} yeni seyahat yedekten geri yüklendi! (Toplam: ${savedTrips.size})"
                    } else {
                        "ℹ️ Yedekteki tüm seyahatler zaten cihazınızda mevcut."
                    }
                    Toast.makeText(appCtx, msg, Toast.LENGTH_LONG).show()
                    // Listeners are notified even when nothing was imported.
                    notifyStateChanged()
                }
            } catch (e: Exception) {
                mainHandler.post {
                    Toast.makeText(appCtx, "⚠️ Yedek yüklenemedi: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Filtering runs on the caller's thread over a snapshot. An empty result shows a Toast and
     * writes no file.
     */
    fun exportTripsCsvAndShare(context: Context, periodFilter: String = "all") {
        val appCtx = context.applicationContext
        ensureInitialized(appCtx)
        val listToExport = filterTripsByPeriod(savedTrips.toList(), periodFilter)
        
        if (listToExport.isEmpty()) {
            mainHandler.post {
                Toast.makeText(appCtx, "⚠️ Seçili dönemde dışa aktarılacak seyahat yok.", Toast.LENGTH_SHORT).show()
            }
            return
        }

        ioExecutor.execute {
            // Ayırıcı, tırnak veya satır sonu içeren alanı tırnak içine alır
            fun csvEsc(s: String): String =
                if (s.contains(';') || s.contains('"') || s.contains('\n') || s.contains('\r')) {
                    "\"" + s.replace("\"", "\"\"") + "\""
                } else {
                    s
                }

            try {
                val sb = StringBuilder()
                // Excel için UTF-8 Byte Order Mark (BOM) ekliyoruz
                sb.append('\uFEFF')
                // The header has 14 columns, and each row below must append exactly 14 fields in
                // this order.
                sb.append("Tarih;Başlangıç;Bitiş;Kalkış;Varış;Mesafe (km);Net Sürüş;Mola Sayısı;Mola Süresi;Maks Hız (km/s);Ort Hız (km/s);Tahmini Tüketim;Tahmini Maliyet (TL);Not\n")
                
                // Energy use and cost are recomputed per trip from its distance at export time,
                // not read from the stored record.
                listToExport.forEach { t ->
                    val eInfo = resolveTripEnergyInfo(appCtx, t.totalDistanceKm, t)
                    // Turkish day.month.year order. A new formatter is created for each row.
                    val dateStr = SimpleDateFormat("dd.MM.yyyy", Locale.forLanguageTag("tr-TR")).format(Date(t.startTimeMs))
                    // The tr-TR locale gives a decimal comma, so 123.45 becomes "123,5", and the
                    // comma cannot clash with the semicolon separator. A zero or negative cost
                    // prints "-".
                    val costStr = if (eInfo.costTl > 0.0) String.format(Locale.forLanguageTag("tr-TR"), "%.1f", eInfo.costTl) else "-"
                    val usedStr = eInfo.usedFormatted.takeIf { it.isNotEmpty() } ?: "-"
                    
                    // Count and rounded speed fields are appended without csvEsc because integers
                    // cannot contain a separator, quote or line break.
                    sb.append(csvEsc(dateStr)).append(';')
                        .append(csvEsc(formatTimeHm(t.startTimeMs))).append(';')
                        .append(csvEsc(formatTimeHm(t.endTimeMs))).append(';')
                        .append(csvEsc(t.startLocation)).append(';')
                        .append(csvEsc(t.endLocation)).append(';')
                        .append(csvEsc(formatKm(t.totalDistanceKm))).append(';')
                        .append(csvEsc(formatDurationShort(t.netDrivingDurationMs))).append(';')
                        .append(t.breakCount).append(';')
                        .append(csvEsc(if (t.totalBreakDurationMs > 0) formatDurationShort(t.totalBreakDurationMs) else "0")).append(';')
                        .append(t.maxSpeedKmh.roundToInt()).append(';')
                        .append(t.avgDrivingSpeedKmh.roundToInt()).append(';')
                        .append(csvEsc(usedStr)).append(';')
                        .append(csvEsc(costStr)).append(';')
                        .append(csvEsc(t.customNote))
                        .append('\n')
                }

                // Same minute-resolution naming as the JSON backup, so a second export in the same
                // minute overwrites the first.
                val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
                val outDir = File(appCtx.cacheDir, "trip_exports").apply { mkdirs() }
                val outFile = File(outDir, "senseys_seyahatler_$stamp.csv")
                outFile.writeText(sb.toString(), Charsets.UTF_8)

                val authority = "${appCtx.packageName}.fileprovider"
                val outUri = FileProvider.getUriForFile(appCtx, authority, outFile)

                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/csv"
                    putExtra(Intent.EXTRA_STREAM, outUri)
                    putExtra(Intent.EXTRA_SUBJECT, "Sensey's Auto Seyahat Tablosu (Excel CSV)")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                val chooser = Intent.createChooser(shareIntent, "Excel (CSV) Tablosunu Paylaş / Kaydet")
                mainHandler.post {
                    // The chooser is launched with the original context for the same reason as in
                    // the JSON export.
                    launchChooserFromAnyContext(context, chooser)
                }
            } catch (e: Exception) {
                mainHandler.post {
                    Toast.makeText(appCtx, "⚠️ CSV dosyası oluşturulamadı: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

}
