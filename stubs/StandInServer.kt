/*
 * Stand-in for the outside servers that the app calls and that cannot be reached from here: the
 * weather and geocoding services (api.open-meteo.com, geocoding-api.open-meteo.com,
 * nominatim.openstreetmap.org, api.bigdatacloud.net, ipwho.is, get.geojs.io) and a user's IPTV
 * server (an M3U playlist and the Xtream player_api.php paths, with HLS channels), and the radio
 * stations' stream hosts, their fixed IP addresses and the Radio Browser mirrors. It is not the
 * real services: answers are computed from each request, place names and coordinates from
 * stubs/places.tsv and the app's TurkeyLocationsData, forecasts from the coordinates and the clock,
 * radio streams as generated WAV tones, .pls playlists pointing at them, and Radio Browser search
 * results from the query against the app's station catalogue. A test may mark hosts as down.
 *
 * The app keeps its URLs. start() points the JVM's http/https proxy at this server on 127.0.0.1;
 * an https request arrives as CONNECT, is answered with this server's own certificate (made with
 * the JDK's keytool), and start() makes that certificate the JVM's trusted one.
 */
package com.melnodor.senseysbrowser.stubs

import com.melnodor.senseysbrowser.TurkeyLocationsData
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin

object StandInServer {
    const val IPTV_USER = "surucu"
    const val IPTV_PASSWORD = "yol2026"
    private const val STORE_PASSWORD = "standin"
    private val TLS_HOSTS = listOf(
        "api.open-meteo.com", "geocoding-api.open-meteo.com", "nominatim.openstreetmap.org",
        "api.bigdatacloud.net", "ipwho.is", "get.geojs.io"
    ) + listOf(
        "at1.api.radio-browser.info",
        "babaradyo.turkhosted.com",
        "de1.api.radio-browser.info",
        "dygedge.radyotvonline.net",
        "fi1.api.radio-browser.info",
        "haberturkradyo.radyotvonline.net",
        "listen.powerapp.com.tr",
        "live.powerapp.com.tr",
        "live.radyofenomen.com",
        "moondigitalmaster.radyotvonline.net",
        "n10101m.mediatriple.net",
        "play.streamafrica.net",
        "playerservices.streamtheworld.com",
        "radio-trtfm.live.trt.com.tr",
        "radio-trtnagme.live.trt.com.tr",
        "radio-trtradyo1.live.trt.com.tr",
        "radio-trtradyo3.live.trt.com.tr",
        "radio-trtturku.live.trt.com.tr",
        "radyo.duhnet.tv",
        "radyo7.radyotvonline.net",
        "stream.nightride.fm",
        "streams.ilovemusic.de",
        "trkvz-radyolar.ercdn.net",
        "trtcanlitv-lh.akamaihd.net",
        "turkmedya.radyotvonline.net",
        "yayin.radyoseymen.com.tr"
    )
    private val ZONE: ZoneId = ZoneId.of("Europe/Istanbul")

    private class Place(val name: String, val province: String, val lat: Double, val lon: Double, val feature: String)
    private class Reply(val status: Int, val type: String, val body: ByteArray)

    /** Every request answered, as host and path, newest last. */
    val requestLog: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /** Hosts that answer 503, as a stream server that is down would. */
    val downHosts: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /** The app's station catalogue (RadioPlayerEngine.buildCatalogueJson), for Radio Browser searches. */
    @Volatile var stationCatalogue: () -> String = { "[]" }
    private var server: ServerSocket? = null
    private lateinit var serverTls: SSLContext
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
    val port: Int get() = server?.localPort ?: -1

    private val places: List<Place> by lazy {
        val file = listOf(File("stubs/places.tsv"), File("../stubs/places.tsv")).first { it.exists() }
        file.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map {
            val c = it.split('\t')
            Place(c[0], c[1], c[2].toDouble(), c[3].toDouble(), c[4])
        }
    }

    /** Starts once, on a free port of 127.0.0.1, and points the JVM's proxies and trust at it. */
    @Synchronized
    fun start(): Int {
        server?.let { pointProxiesAt(it.localPort); return it.localPort }
        val (keys, trust) = makeCertificate()
        serverTls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val clientTls = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        SSLContext.setDefault(clientTls)
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.socketFactory)
        val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        server = socket
        pointProxiesAt(socket.localPort)
        pool.execute {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                pool.execute { runCatching { serve(client) }; runCatching { client.close() } }
            }
        }
        return socket.localPort
    }

    private fun pointProxiesAt(port: Int) {
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", "127.0.0.1")
            System.setProperty("$scheme.proxyPort", port.toString())
        }
    }

    @Synchronized
    fun stop() {
        server?.close()
        server = null
    }

    /** A key pair and self-signed certificate for the outside hosts, made by the JDK's keytool. */
    private fun makeCertificate(): Pair<KeyManagerFactory, TrustManagerFactory> {
        val dir = File(System.getProperty("java.io.tmpdir"), "senseys-standin").apply { mkdirs() }
        val store = File(dir, "standin-${TLS_HOSTS.hashCode().toUInt()}.p12")
        if (!store.exists()) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val proc = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=Senseys stand-in", "-storetype", "PKCS12",
                "-keystore", store.path, "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD,
                "-ext", "SAN=" + TLS_HOSTS.joinToString(",") { "dns:$it" }
            ).redirectErrorStream(true).start()
            proc.inputStream.readBytes()
            check(proc.waitFor() == 0) { "keytool failed" }
        }
        val keyStore = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, STORE_PASSWORD.toCharArray()) }
        val trustStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("standin", keyStore.getCertificate("standin"))
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trustStore) }
        return keys to trust
    }

    private fun readHead(input: InputStream): List<String>? {
        val sb = StringBuilder()
        while (!sb.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) return null
            sb.append(b.toChar())
        }
        return sb.toString().trimEnd().split("\r\n")
    }

    private fun serve(client: Socket) {
        client.soTimeout = 15_000
        val head = readHead(client.getInputStream()) ?: return
        val (method, target) = head[0].split(" ").let { it[0] to it[1] }
        if (method == "CONNECT") {
            val host = target.substringBefore(':')
            client.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
            val tls = serverTls.socketFactory.createSocket(client, host, client.port, true) as SSLSocket
            tls.useClientMode = false
            tls.startHandshake()
            val inner = readHead(tls.inputStream) ?: return
            respond(tls.outputStream, route(host, inner[0].split(" ")[1], client))
            tls.close()
            return
        }
        val (host, path) = if (target.startsWith("http://")) {
            val rest = target.removePrefix("http://")
            rest.substringBefore('/').substringBefore(':') to "/" + rest.substringAfter('/', "")
        } else "127.0.0.1" to target
        respond(client.getOutputStream(), route(host, path, client))
    }

    private fun respond(out: OutputStream, reply: Reply) {
        val head = "HTTP/1.1 ${reply.status} ${if (reply.status == 200) "OK" else "Error"}\r\n" +
            "Content-Type: ${reply.type}\r\nContent-Length: ${reply.body.size}\r\nConnection: close\r\n\r\n"
        out.write(head.toByteArray())
        out.write(reply.body)
        out.flush()
    }

    private fun json(status: Int, body: Any) = Reply(status, "application/json; charset=utf-8", body.toString().toByteArray())

    private fun query(path: String): Map<String, String> =
        path.substringAfter('?', "").split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun route(host: String, path: String, client: Socket): Reply = try {
        requestLog.add(host + path)
        answer(host, path, client)
    } catch (e: Exception) {
        e.printStackTrace()
        json(500, JSONObject().put("error", e.toString()))
    }

    private fun answer(host: String, path: String, client: Socket): Reply {
        val q = query(path)
        val p = path.substringBefore('?')
        return when {
            host == "api.open-meteo.com" && p == "/v1/forecast" -> json(200, forecast(q.getValue("latitude").toDouble(), q.getValue("longitude").toDouble()))
            host == "geocoding-api.open-meteo.com" && p == "/v1/search" -> json(200, geocodingSearch(q["name"].orEmpty()))
            host == "nominatim.openstreetmap.org" && p == "/search" -> json(200, nominatimSearch(q["q"].orEmpty()))
            host == "nominatim.openstreetmap.org" && p == "/reverse" -> json(200, nominatimReverse(q.getValue("lat").toDouble(), q.getValue("lon").toDouble()))
            host == "api.bigdatacloud.net" && p == "/data/reverse-geocode-client" -> json(200, bigDataCloudReverse(q.getValue("latitude").toDouble(), q.getValue("longitude").toDouble()))
            // The caller's address is this machine's loopback, which no IP database places.
            host == "ipwho.is" -> json(200, JSONObject().put("ip", client.inetAddress.hostAddress).put("success", false).put("message", "Reserved range"))
            // Every path on get.geojs.io gets only the caller's address here, while the public
            // service's geo paths also give a location.
            host == "get.geojs.io" -> json(200, JSONObject().put("ip", client.inetAddress.hostAddress))
            p == "/iptv/playlist.m3u" -> Reply(200, "audio/x-mpegurl", m3uPlaylist().toByteArray())
            p == "/player_api.php" -> xtream(q)
            p.endsWith("/master.m3u8") -> hlsMaster()
            p.endsWith(".m3u8") -> hlsManifest()
            p.endsWith(".ts") -> Reply(200, "video/mp2t", tsSegment(p))
            host == "127.0.0.1" -> json(404, JSONObject().put("error", "not found: $p"))
            host in downHosts -> Reply(503, "text/plain", "down".toByteArray())
            host.endsWith(".api.radio-browser.info") && p == "/json/stations/search" -> json(200, radioBrowserSearch(host, q["name"].orEmpty()))
            p.lowercase().endsWith(".pls") -> Reply(200, "audio/x-scpls", plsPlaylist(host, p).toByteArray())
            else -> Reply(200, "audio/wav", wavTone(host + p))
        }
    }

    // ── Places ──────────────────────────────────────────────────────────────────────────────

    /** A place of places.tsv, or a district of TurkeyLocationsData placed at its province's centre. */
    private fun findPlaces(text: String): List<Place> {
        val parts = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val name = TurkeyLocationsData.normalizeSearchKey(parts.firstOrNull().orEmpty())
        val province = parts.getOrNull(1)?.let { TurkeyLocationsData.normalizeSearchKey(it) }
        if (name.isEmpty()) return emptyList()
        val direct = places.filter {
            TurkeyLocationsData.normalizeSearchKey(it.name) == name &&
                (province == null || TurkeyLocationsData.normalizeSearchKey(it.province) == province)
        }
        if (direct.isNotEmpty()) return direct
        val match = TurkeyLocationsData.findUniqueOrMatchingDistrict(parts[0], parts.getOrNull(1)) ?: return emptyList()
        val centre = places.firstOrNull { TurkeyLocationsData.normalizeSearchKey(it.province) == TurkeyLocationsData.normalizeSearchKey(match.province.name) && it.feature != "PPLA2" }
            ?: return emptyList()
        return listOf(Place(match.district, match.province.name, centre.lat, centre.lon, "PPLA2"))
    }

    private fun nearest(lat: Double, lon: Double): Place =
        places.minBy { (it.lat - lat) * (it.lat - lat) + (it.lon - lon) * (it.lon - lon) }

    private fun geocodingSearch(name: String): JSONObject {
        val out = JSONObject().put("generationtime_ms", 0.4)
        val found = findPlaces(name)
        if (found.isEmpty()) return out
        return out.put("results", JSONArray(found.mapIndexed { i, p ->
            JSONObject().put("id", i + 1).put("name", p.name).put("latitude", p.lat).put("longitude", p.lon)
                .put("feature_code", p.feature).put("country_code", "TR").put("country", "Türkiye")
                .put("admin1", p.province).apply { if (p.feature == "PPLA2") put("admin2", p.name) }
                .put("timezone", ZONE.id)
        }))
    }

    /**
     * Only lat, lon and display_name are given, fewer fields than Nominatim's own search results
     * carry.
     */
    private fun nominatimSearch(text: String): JSONArray = JSONArray(findPlaces(text).map { p ->
        JSONObject().put("lat", p.lat.toString()).put("lon", p.lon.toString())
            .put("display_name", if (p.name == p.province) "${p.name}, Türkiye" else "${p.name}, ${p.province}, Türkiye")
    })

    private fun nominatimReverse(lat: Double, lon: Double): JSONObject {
        val p = nearest(lat, lon)
        val address = JSONObject().put("province", p.province).put("country", "Türkiye").put("country_code", "tr")
        if (p.feature == "PPLA2") address.put("town", p.name)
        return JSONObject().put("lat", p.lat.toString()).put("lon", p.lon.toString())
            .put("display_name", "${p.name}, ${p.province}, Türkiye").put("address", address)
    }

    private fun bigDataCloudReverse(lat: Double, lon: Double): JSONObject {
        val p = nearest(lat, lon)
        return JSONObject().put("latitude", lat).put("longitude", lon).put("countryCode", "TR")
            .put("city", p.province).put("locality", p.name).put("principalSubdivision", p.province)
    }

    // ── Weather ─────────────────────────────────────────────────────────────────────────────

    /** A yearly and daily temperature wave, cooler to the north and east, for this place and hour. */
    private fun temperatureAt(lat: Double, lon: Double, t: ZonedDateTime): Double {
        val seasonal = 14.5 - 0.9 * (lat - 39.0) - 0.25 * (lon - 32.0) + 10.5 * sin(2 * PI * (t.dayOfYear - 110) / 365.0)
        val daily = 5.5 * sin(2 * PI * (t.hour + t.minute / 60.0 - 9.0) / 24.0)
        return round((seasonal + daily) * 10) / 10
    }

    /** Clear, cloudy or rainy from the place and the six-hour block, the same for every request. */
    private fun weatherCodeAt(lat: Double, lon: Double, t: ZonedDateTime): Int {
        val block = t.dayOfYear * 4 + t.hour / 6
        val mix = abs((lat * 1000).toInt() * 31 + (lon * 1000).toInt() * 17 + block * 7) % 10
        return listOf(0, 0, 1, 1, 2, 2, 3, 3, 61, 80)[mix]
    }

    private fun rainChance(code: Int) = when (code) { 61, 80 -> 75; 3 -> 30; 2 -> 15; else -> 5 }

    /**
     * Only latitude and longitude are read, and every reply has the same current, hourly and daily
     * fields for 48 hours and 2 days in Europe/Istanbul time. This holds whatever variables,
     * forecast_days or timezone the request names, unlike Open-Meteo, which returns only the
     * requested variables and defaults to GMT.
     */
    private fun forecast(lat: Double, lon: Double): JSONObject {
        val now = ZonedDateTime.now(ZONE).withSecond(0).withNano(0)
        val hourFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
        val hours = (0 until 48).map { now.toLocalDate().atStartOfDay(ZONE).plusHours(it.toLong()) }
        val days = (0 until 2).map { now.toLocalDate().plusDays(it.toLong()) }
        val currentCode = weatherCodeAt(lat, lon, now)
        val current = JSONObject().put("time", hourFmt.format(now.withMinute(now.minute / 15 * 15)))
            .put("temperature_2m", temperatureAt(lat, lon, now)).put("weather_code", currentCode)
            .put("wind_speed_10m", round((8 + 6 * abs(sin(lat + lon + now.hour))) * 10) / 10)
        val hourly = JSONObject()
            .put("time", JSONArray(hours.map { hourFmt.format(it) }))
            .put("temperature_2m", JSONArray(hours.map { temperatureAt(lat, lon, it) }))
            .put("precipitation_probability", JSONArray(hours.map { rainChance(weatherCodeAt(lat, lon, it)) }))
            .put("weather_code", JSONArray(hours.map { weatherCodeAt(lat, lon, it) }))
        fun dayHours(d: java.time.LocalDate) = hours.filter { it.toLocalDate() == d }
        val daily = JSONObject()
            .put("time", JSONArray(days.map { it.toString() }))
            .put("temperature_2m_max", JSONArray(days.map { d -> dayHours(d).maxOf { temperatureAt(lat, lon, it) } }))
            .put("temperature_2m_min", JSONArray(days.map { d -> dayHours(d).minOf { temperatureAt(lat, lon, it) } }))
            .put("precipitation_probability_max", JSONArray(days.map { d -> dayHours(d).maxOf { rainChance(weatherCodeAt(lat, lon, it)) } }))
            .put("weather_code", JSONArray(days.map { d -> dayHours(d).maxOf { weatherCodeAt(lat, lon, it) } }))
        return JSONObject().put("latitude", lat).put("longitude", lon).put("timezone", ZONE.id)
            .put("utc_offset_seconds", now.offset.totalSeconds).put("current", current)
            .put("hourly", hourly).put("daily", daily)
    }

    // ── Radio ───────────────────────────────────────────────────────────────────────────────

    /** Catalogue stations whose name or search words hold the query, each streamed from the mirror. */
    private fun radioBrowserSearch(host: String, name: String): JSONArray {
        // Unlike Radio Browser, this search also matches the catalogue's searchQuery and a station
        // key contained in the query. Radio Browser's name search matches within station names and
        // returns the stations' own stream URLs, whereas each url here points at the mirror's own
        // /listen path.
        val wanted = TurkeyLocationsData.normalizeSearchKey(name).replace(" ", "")
        val catalogue = JSONArray(stationCatalogue())
        val found = JSONArray()
        for (i in 0 until catalogue.length()) {
            val st = catalogue.getJSONObject(i)
            val keys = listOf(st.optString("name"), st.optString("searchQuery")).map { TurkeyLocationsData.normalizeSearchKey(it).replace(" ", "") }
            if (wanted.isEmpty() || keys.none { it.isNotEmpty() && (it.contains(wanted) || wanted.contains(it)) }) continue
            found.put(JSONObject().put("stationuuid", st.getString("id")).put("name", st.getString("name"))
                .put("url", "http://$host/listen/${st.getString("id")}").put("url_resolved", "http://$host/listen/${st.getString("id")}")
                .put("codec", "WAV").put("bitrate", 705).put("lastcheckok", 1))
        }
        return found
    }

    /** A .pls whose first entry is a stream on the same host. */
    private fun plsPlaylist(host: String, path: String): String {
        val base = "http://$host${path.substringBeforeLast('.')}"
        return "[playlist]\nNumberOfEntries=2\nFile1=$base/live\nTitle1=$host\nLength1=-1\nFile2=$base/yedek\nLength2=-1\nVersion=2\n"
    }

    /** Twenty seconds of a 16-bit mono tone whose pitch follows the stream's address. */
    private fun wavTone(address: String): ByteArray {
        val rate = 22_050
        val samples = rate * 20
        val hz = 220.0 + abs(address.hashCode() % 440)
        val out = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) out.putShort((sin(2 * PI * hz * i / rate) * 9000).toInt().toShort())
        return out.array()
    }

    // ── IPTV ────────────────────────────────────────────────────────────────────────────────

    private val CHANNEL_GROUPS = listOf("Haber", "Haber", "Spor", "Belgesel")

    private fun channelName(id: Int) = "${CHANNEL_GROUPS[id - 1]} ${id}"

    private fun m3uPlaylist(): String = buildString {
        append("#EXTM3U\n")
        for (id in 1..CHANNEL_GROUPS.size) {
            append("#EXTINF:-1 tvg-id=\"ch$id\" group-title=\"${CHANNEL_GROUPS[id - 1]}\",${channelName(id)}\n")
            append("http://127.0.0.1:$port/hls/$id/index.m3u8\n")
        }
    }

    private fun xtream(q: Map<String, String>): Reply {
        if (q["username"] != IPTV_USER || q["password"] != IPTV_PASSWORD) {
            return json(401, JSONObject().put("user_info", JSONObject().put("auth", 0)))
        }
        val groups = CHANNEL_GROUPS.distinct()
        return when (q["action"]) {
            "get_live_categories" -> json(200, JSONArray(groups.mapIndexed { i, g ->
                JSONObject().put("category_id", (i + 1).toString()).put("category_name", g).put("parent_id", 0)
            }))
            "get_live_streams" -> json(200, JSONArray((1..CHANNEL_GROUPS.size).map { id ->
                JSONObject().put("num", id).put("name", channelName(id)).put("stream_type", "live").put("stream_id", id)
                    .put("stream_icon", "").put("category_id", (groups.indexOf(CHANNEL_GROUPS[id - 1]) + 1).toString())
            }))
            else -> json(200, JSONObject().put("user_info", JSONObject().put("auth", 1).put("username", IPTV_USER).put("status", "Active")))
        }
    }

    /** A live HLS window: three two-second segments named by the clock. */
    private fun hlsManifest(): Reply {
        val seq = System.currentTimeMillis() / 2000
        val body = buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$seq\n")
            for (n in seq until seq + 3) append("#EXTINF:2.0,\nseg$n.ts\n")
        }
        return Reply(200, "application/vnd.apple.mpegurl", body.toByteArray())
    }

    /** A channel's master playlist: its video window, with the audio rendition named in an EXT-X-MEDIA URI. */
    private fun hlsMaster(): Reply = Reply(200, "application/vnd.apple.mpegurl", ("#EXTM3U\n" +
        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"TR\",DEFAULT=YES,URI=\"audio/index.m3u8\"\n" +
        "#EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO=\"aud\"\nindex.m3u8\n").toByteArray())

    /** MPEG-TS packets (sync byte, PID 0x100, counter) carrying a repeating pattern of the segment's number. */
    private fun tsSegment(path: String): ByteArray {
        val n = Regex("(\\d+)\\.ts$").find(path)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        val packets = 64
        val out = ByteArray(packets * 188)
        for (i in 0 until packets) {
            val o = i * 188
            out[o] = 0x47; out[o + 1] = 0x41; out[o + 2] = 0x00; out[o + 3] = (0x10 or (i and 0x0F)).toByte()
            for (j in 4 until 188) out[o + j] = ((n + j) and 0xFF).toByte()
        }
        return out
    }
}
