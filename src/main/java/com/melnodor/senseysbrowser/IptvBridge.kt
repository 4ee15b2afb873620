package com.melnodor.senseysbrowser

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class IptvBridge(private val webView: WebView) {
    
    /**
     * Holds the latest success payload until the page pulls it through consumeLoadedPlaylistJson,
     * so a large channel list is not inlined into an evaluateJavascript string. Error payloads are
     * never stored here.
     */
    @Volatile private var lastPlaylistPayloadJson: String = ""

    /**
     * Lets only one playlist fetch run at a time. A call that arrives while one is running is
     * dropped, with no callback to the page.
     */
    private val isFetchingPlaylist = AtomicBoolean(false)

    init {
        // Starting here means proxied candidate URLs already work before the first fetch. Repeat
        // calls return at once once the proxy is up.
        ensureLocalStreamProxyRunning()
    }

    @JavascriptInterface
    fun getDefaultIptvUrl(): String {
        return DEFAULT_USER_IPTV_URL
    }

    @JavascriptInterface
    fun getProxyStreamUrl(rawUrl: String): String {
        // Re-checks the proxy because a bind or accept failure resets isProxyRunning, and this
        // call then starts a new attempt.
        ensureLocalStreamProxyRunning()
        return buildProxyStreamUrl(rawUrl)
    }

    @JavascriptInterface
    fun consumeLoadedPlaylistJson(): String {
        // Read-and-clear delivers each stored payload at most once. A second call returns an empty
        // string until the next successful fetch.
        val payload = lastPlaylistPayloadJson
        lastPlaylistPayloadJson = ""
        return payload
    }

    @JavascriptInterface
    fun fetchIptvPlaylist(rawUrl: String) {
        val url = rawUrl.trim()
        // A blank URL returns without any callback, so the page gets no error for it.
        if (url.isEmpty()) return
        
        ensureLocalStreamProxyRunning()
        
        // The proxy is ensured before this guard, so even a dropped duplicate call can restart a
        // stopped proxy.
        if (!isFetchingPlaylist.compareAndSet(false, true)) return

        // The rest runs on a pool thread. Every outcome reaches the page through
        // deliverSuccessToWebView or deliverErrorToWebView, posted back to the main thread.
        executor.execute {
            val diagnostics = mutableListOf<String>()
            try {
                // Önceki canlı stream bağlantısını iptal et (çakışmayı önle)
                activeStreamUpstreamConn?.let { oldConn ->
                    activeStreamUpstreamConn = null
                    try { oldConn.disconnect() } catch (_: Exception) {}
                }

                // 1. ADIM: m3u_plus tipinde indirip m3u parser ile listeye çeviriyoruz.
                val preferredM3uUrl = url.replace("type=std_m3u", "type=m3u_plus", ignoreCase = true)
                
                // Swaps type=std_m3u for type=m3u_plus, ignoring case. For example,
                // ...&type=std_m3u&output=ts becomes ...&type=m3u_plus&output=ts. Parsing stops
                // after 3000 channels.
                val cleanChannelsArray = fetchAndParseM3uSingleClean(preferredM3uUrl, 3000, diagnostics)
                // An early return still runs the finally block, so the fetch flag is always
                // cleared.
                if (cleanChannelsArray.length() > 0) {
                    deliverSuccessToWebView(cleanChannelsArray)
                    return@execute
                }

                // 2. ADIM: Eğer yukarıdaki başarısız olduysa (ve bağlanabilmişsek) yedek API modunu dene
                val connectionFailed = diagnostics.any { it.contains("ConnectException") }
                // fetchAndParseM3uSingleClean records exceptions by class name, so a refused
                // connection shows up as "ConnectException: …" and the API step against the same
                // host is skipped. Failures such as "HTTP 404" or an empty list still lead to the
                // API attempt.
                if (!connectionFailed) {
                    val xtreamChannelsArray = tryFetchXtreamLiveChannels(url, diagnostics)
                    if (xtreamChannelsArray != null && xtreamChannelsArray.length() > 0) {
                        deliverSuccessToWebView(xtreamChannelsArray)
                        return@execute
                    }
                }

                // 3. ADIM: Tümü başarısızsa anlaşılır hata raporu oluştur
                val summary = diagnostics.take(2).joinToString(" | ").let { if (diagnostics.isEmpty()) "" else " ($it)" }
                // Only the first two diagnostics are shown. For example, ["HTTP 404", "API HTTP
                // 401"] gives " (HTTP 404 | API HTTP 401)". With no diagnostics the suffix is
                // empty.
                deliverErrorToWebView("Listede geçerli canlı yayın kanalı bulunamadı veya sunucu yanıt vermedi.$summary")
            } catch (e: Exception) {
                // Reached only by exceptions that the helper methods do not catch themselves.
                deliverErrorToWebView("IPTV sunucusuna bağlanılamadı: " + (e.message ?: "Bağlantı hatası"))
            } finally {
                isFetchingPlaylist.set(false)
            }
        }
    }

    private fun tryFetchXtreamLiveChannels(url: String, diagnostics: MutableList<String>): JSONArray? {
        try {
            val uri = Uri.parse(url)
            val scheme = uri.scheme ?: "http"
            val host = uri.authority ?: return null
            val user = uri.getQueryParameter("username") ?: return null
            val pass = uri.getQueryParameter("password") ?: return null
            val baseServerUrl = "$scheme://$host"

            // Kategori ID -> İsim Eşleme Haritası
            val categoryMap = mutableMapOf<String, String>()
            // The category lookup is best-effort. Any failure leaves the map empty, and every
            // channel then falls back to the group "IPTV Genel".
            try {
                val catApiUrl = "$baseServerUrl/player_api.php?username=${Uri.encode(user)}&password=${Uri.encode(pass)}&action=get_live_categories"
                val catJsonStr = downloadSmallTextWithRetry(catApiUrl, diagnostics)
                // Only a body that starts with '[' is parsed. A JSON object reply leaves the map
                // empty.
                if (catJsonStr != null && catJsonStr.trim().startsWith("[")) {
                    val catArray = JSONArray(catJsonStr.trim())
                    for (i in 0 until catArray.length()) {
                        val c = catArray.optJSONObject(i) ?: continue
                        val cid = c.optString("category_id")
                        val cname = c.optString("category_name")
                        if (cid.isNotBlank() && cname.isNotBlank()) {
                            categoryMap[cid] = cname
                        }
                    }
                }
            } catch (_: Exception) {}

            val apiUrl = "$baseServerUrl/player_api.php?username=${Uri.encode(user)}&password=${Uri.encode(pass)}&action=get_live_streams"
            // Null here means every user agent in CANDIDATE_USER_AGENTS failed or returned a blank
            // body.
            val jsonStr = downloadSmallTextWithRetry(apiUrl, diagnostics) ?: return null
            val streamsArray = if (jsonStr.trim().startsWith("[")) {
                JSONArray(jsonStr.trim())
            } else {
                diagnostics.add("API yanıtı dizi değil")
                return null
            }

            if (streamsArray.length() == 0) return null

            val mappedChannelsArray = JSONArray()
            // Caps the list at 3000 channels, the same limit the M3U path uses.
            val safeLimit = minOf(streamsArray.length(), 3000)
            
            for (i in 0 until safeLimit) {
                val chObj = streamsArray.optJSONObject(i) ?: continue
                val sidStr = chObj.optString("stream_id", "").trim()
                // Accepts stream_id as a string or a number, reading the string form first. A
                // missing or non-positive id skips the entry.
                val sid = sidStr.toIntOrNull() ?: chObj.optInt("stream_id", -1)
                if (sid <= 0) continue
                
                val rawName = chObj.optString("name", "Kanal $sid").trim()
                val logo = chObj.optString("stream_icon", "")
                val catId = chObj.optString("category_id", "")
                val rawGroup = categoryMap[catId] ?: "IPTV Genel"

                // Three URL shapes per stream: /live/user/pass/sid.m3u8, the same path ending in
                // .ts, and /user/pass/sid with no /live segment and no extension.
                val hlsCandidate = "$baseServerUrl/live/$user/$pass/$sid.m3u8"
                val tsCandidate = "$baseServerUrl/live/$user/$pass/$sid.ts"
                val directFallback = "$baseServerUrl/$user/$pass/$sid"

                val candidates = JSONArray()
                // The first three candidates go through the proxy. The last two repeat the HLS and
                // TS addresses without it, for direct loading.
                candidates.put(buildProxyStreamUrl(tsCandidate)) // En öncelikli aday: proxy üzerinden TS (MPEG-TS)
                candidates.put(buildProxyStreamUrl(hlsCandidate))
                candidates.put(buildProxyStreamUrl(directFallback))
                candidates.put(hlsCandidate)
                candidates.put(tsCandidate)

                val channelObj = JSONObject()
                // The id depends only on stream_id, so a channel keeps the same id across reloads.
                channelObj.put("id", "xt_$sid")
                channelObj.put("name", rawName)
                channelObj.put("rawGroup", rawGroup)
                channelObj.put("logo", logo)
                channelObj.put("streams", candidates)
                mappedChannelsArray.put(channelObj)
            }
            return mappedChannelsArray
        } catch (e: Exception) {
            // Only the exception class name is recorded, which keeps the error summary short.
            diagnostics.add("Xtream API: " + e.javaClass.simpleName)
        }
        return null
    }

    // M3U listesini indirip dosyadaki grup bilgileriyle birlikte ayrıştırır
    private fun fetchAndParseM3uSingleClean(url: String, maxChannels: Int, diagnostics: MutableList<String>): JSONArray {
        var conn: HttpURLConnection? = null
        try {
            // Uses only IPTV_USER_AGENT, unlike the API path, which cycles through several agents.
            val finalConnection = openConnectionFollowingRedirects(url, userAgent = IPTV_USER_AGENT)
            conn = finalConnection
            val responseCode = finalConnection.responseCode
            // A non-2xx status is logged as, for example, "HTTP 403", and the empty array tells
            // the caller to try the fallback.
            if (responseCode !in 200..299) {
                diagnostics.add("HTTP $responseCode")
                return JSONArray()
            }

            // The URL after redirects becomes the base, so relative entries resolve against the
            // final location. An empty base turns relative resolution off in the parser.
            val baseUrl = try { finalConnection.url.toString() } catch (_: Exception) { "" }
            val reader = BufferedReader(InputStreamReader(finalConnection.inputStream, Charsets.UTF_8), 65536)
            val parsedArray = parseM3uFromReader(reader, baseUrl, maxChannels)
            
            if (parsedArray.length() > 0) return parsedArray
            diagnostics.add("Boş M3U yanıtı")
        } catch (e: Exception) {
            // The message is cut to 45 characters. The class name comes first, and that prefix is
            // what the ConnectException check in fetchIptvPlaylist matches.
            diagnostics.add("${e.javaClass.simpleName}: ${e.message?.take(45) ?: ""}")
        } finally {
            conn?.let { 
                try { it.disconnect() } catch (_: Exception) {}
            }
        }
        return JSONArray()
    }

    // #EXTINF satırlarındaki group-title, tvg-logo ve tvg-name bilgilerini okur
    private fun parseM3uFromReader(reader: BufferedReader, baseUrl: String, maxChannels: Int): JSONArray {
        // Name, group and logo from the latest #EXTINF apply to the next URL line and are reset
        // after it.
        val array = JSONArray()
        var currentName = ""
        var currentGroup = ""
        var currentLogo = ""

        // m3u_plus standartlarına uygun ayrıştırma regexleri
        val groupRegex = Regex("group-title=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
        val logoRegex = Regex("tvg-logo=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
        val tvgNameRegex = Regex("tvg-name=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
        // Pulls a group from names like "TR: Kanal 1", which gives "TR". The prefix must be 2 to
        // 10 letters, digits or spaces (Turkish letters included), followed by a colon and
        // whitespace. "Spor HD Kanal" gives nothing.
        val categoryPrefixRegex = Regex("^([A-Za-z0-9ÇĞİÖŞÜçğıöşü\\s]{2,10}):\\s+.+$")

        var line: String?
        while (reader.readLine().also { line = it } != null && array.length() < maxChannels) {
            // Strips a UTF-8 byte order mark that can open the first line.
            val ln = line!!.removePrefix("\uFEFF").trim()
            if (ln.isEmpty()) continue

            if (ln.startsWith("#EXTINF", ignoreCase = true)) {
                // Orijinal grubu satırdan aynen koru
                currentGroup = groupRegex.find(ln)?.groupValues?.getOrNull(1)?.trim() ?: ""
                currentLogo = logoRegex.find(ln)?.groupValues?.getOrNull(1) ?: ""
                // The title is the text after the last comma. For example, '#EXTINF:-1
                // tvg-name="A" group-title="News",News 24' gives name "News 24" and group "News".
                // tvg-name is used only when that text is blank.
                val commaName = ln.substringAfterLast(",", "").trim()
                val tvgName = tvgNameRegex.find(ln)?.groupValues?.getOrNull(1)?.trim() ?: ""
                currentName = commaName.ifBlank { tvgName.ifBlank { "IPTV Kanal" } }

                // Grup ataması yapılmadıysa isimden kategori çek
                if (currentGroup.isBlank()) {
                    val m = categoryPrefixRegex.find(currentName)
                    val extracted = m?.groupValues?.getOrNull(1)?.trim()
                    if (!extracted.isNullOrBlank()) {
                        currentGroup = extracted
                    }
                }
            } else if (ln.startsWith("#EXTGRP:", ignoreCase = true)) {
                // A non-blank #EXTGRP after #EXTINF overrides the group-title value for the next
                // URL.
                val grpVal = ln.substringAfter(":").trim()
                if (grpVal.isNotBlank()) {
                    currentGroup = grpVal
                }
            } else if (!ln.startsWith("#")) {
                var url = ln
                if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
                    if (baseUrl.isNotBlank() && (url.startsWith("/") || url.contains(".ts") || url.contains(".m3u8"))) {
                        try {
                            url = URL(URL(baseUrl), url).toString()
                        } catch (_: Exception) {
                            url = ""
                        }
                    } else {
                        url = ""
                    }
                }

                if (url.isNotBlank()) {
                    // Filmleri listeye almıyoruz.
                    val lowerUrl = url.substringBefore("?").lowercase()
                    // Entries whose path, before any query, ends in .mkv or .avi are left out.
                    val isMovie = lowerUrl.endsWith(".mkv") || lowerUrl.endsWith(".avi")
                    if (!isMovie) {
                        val pathTail = url.substringBefore("?").substringAfterLast("/")
                        // Name falls back from the #EXTINF title to the last path segment, then to
                        // "Kanal N", where N is the next position.
                        val finalName = currentName.ifBlank { pathTail.ifBlank { "Kanal ${array.length() + 1}" } }
                        
                        // Grup boşsa "IPTV Genel" atanır
                        val finalGroup = currentGroup.ifBlank { "IPTV Genel" }

                        val streamCandidates = JSONArray()

                        streamCandidates.put(buildProxyStreamUrl(url)) // Orijinal linki proxy üzerinden sun
                        
                        if (url.endsWith(".ts", ignoreCase = true)) {
                            val m3u8Variant = url.substring(0, url.length - 3) + ".m3u8"
                            streamCandidates.put(buildProxyStreamUrl(m3u8Variant))
                        } else if (!lowerUrl.endsWith(".m3u8")) {
                            val m3u8Variant = "$url.m3u8"
                            streamCandidates.put(buildProxyStreamUrl(m3u8Variant))
                        }
                        streamCandidates.put(url)

                        val chObj = JSONObject()
                        // Adding the position makes entries with the same name get distinct ids.
                        // Reordering the list changes the ids.
                        chObj.put("id", "m3u_${array.length()}_${finalName.hashCode()}")
                        chObj.put("name", finalName)
                        chObj.put("rawGroup", finalGroup)
                        chObj.put("logo", currentLogo)
                        chObj.put("streams", streamCandidates)
                        array.put(chObj)
                    }
                }
                // The reset runs after every URL line, including dropped ones, so attributes never
                // carry over to a later entry.
                currentName = ""
                currentGroup = ""
                currentLogo = ""
            }
        }
        return array
    }

    /**
     * Tries each agent in CANDIDATE_USER_AGENTS in order and returns the first non-blank 2xx body.
     * Each failed agent adds one diagnostic. A blank 2xx body adds nothing and moves on to the
     * next agent.
     */
    private fun downloadSmallTextWithRetry(url: String, diagnostics: MutableList<String>): String? {
        for (ua in CANDIDATE_USER_AGENTS) {
            var conn: HttpURLConnection? = null
            try {
                val finalConnection = openConnectionFollowingRedirects(url, userAgent = ua)
                conn = finalConnection
                val code = finalConnection.responseCode
                if (code !in 200..299) {
                    diagnostics.add("API HTTP $code")
                    continue
                }
                // The whole body is held in memory, so this suits short API replies only.
                val text = BufferedReader(InputStreamReader(finalConnection.inputStream, Charsets.UTF_8), 8192).use { it.readText() }
                if (text.isNotBlank()) return text
            } catch (e: Exception) {
                diagnostics.add("API ${e.javaClass.simpleName}")
            } finally {
                conn?.let {
                    try { it.disconnect() } catch (_: Exception) {}
                }
            }
        }
        return null
    }

    /**
     * Stores the payload, then asks the page to pull it. If window.SenseysIptvBridge exists, the
     * page's handler receives the result of consumeLoadedPlaylistJson. Otherwise it receives an
     * empty string.
     */
    private fun deliverSuccessToWebView(channelsArray: JSONArray) {
        val payloadObj = JSONObject().apply {
            put("ok", true)
            put("channels", channelsArray)
        }
        val payloadStr = payloadObj.toString()
        lastPlaylistPayloadJson = payloadStr

        // WebView calls belong on the UI thread, so the script is posted to the main looper.
        mainHandler.post {
            try {
                webView.evaluateJavascript("if(window.__onNativeIptvLoaded) window.__onNativeIptvLoaded(window.SenseysIptvBridge ? window.SenseysIptvBridge.consumeLoadedPlaylistJson() : '');", null)
            } catch (_: Exception) {}
        }
    }

    /**
     * The small error payload is inlined instead of stored, so a pending success payload in
     * lastPlaylistPayloadJson is left untouched.
     */
    private fun deliverErrorToWebView(errorMsg: String) {
        val payloadObj = JSONObject().apply {
            put("ok", false)
            put("error", errorMsg)
        }
        val payloadStr = payloadObj.toString()
        // JSONObject.quote turns the JSON text into a JavaScript string literal. The handler
        // therefore receives a string in both the success and error paths.
        val quoted = JSONObject.quote(payloadStr)
        mainHandler.post {
            try {
                webView.evaluateJavascript("if(window.__onNativeIptvLoaded) window.__onNativeIptvLoaded($quoted);", null)
            } catch (_: Exception) {}
        }
    }

    companion object {
        const val DEFAULT_USER_IPTV_URL = ""

        /**
         * Fixed loopback port. If another process holds it, bind fails and isProxyRunning is
         * reset.
         */
        const val PROXY_PORT = 4548
        
        private const val IPTV_USER_AGENT = "okhttp/4.10.0"

        /**
         * Shared by every instance. The cached pool adds a thread per concurrent proxy client, and
         * one more thread stays busy in the accept loop.
         */
        private val isProxyRunning = AtomicBoolean(false)
        private val executor = Executors.newCachedThreadPool()
        private val mainHandler = Handler(Looper.getMainLooper())

        private var proxyServerSocket: ServerSocket? = null

        // The proxy fetches only addresses that the app itself built with this key.
        private val PROXY_KEY = UUID.randomUUID().toString()

        // The address that key, map and media tags of a manifest name in their URI attribute.
        private val URI_ATTRIBUTE = Regex("(?<=[:,])URI=\"([^\"]*)\"")
        
        // Proxy üzerinden akan tek canlı TS bağlantısı; yeni kanal istenince kapatılır
        @Volatile private var activeStreamUpstreamConn: HttpURLConnection? = null

        /**
         * downloadSmallTextWithRetry tries these in order. The first is the agent used for the M3U
         * download and by the proxy.
         */
        private val CANDIDATE_USER_AGENTS = listOf(
            IPTV_USER_AGENT,
            "VLC/3.0.20 LibVLC/3.0.20",
            "IPTVSmartersPlayer",
            "TiviMate/4.7.0 (Linux; Android 13)",
            "Lavf/60.3.100"
        )

        fun ensureLocalStreamProxyRunning() {
            // getAndSet makes the start idempotent across threads, so only the first caller
            // launches the server.
            if (isProxyRunning.getAndSet(true)) return

            executor.execute {
                try {
                    val server = ServerSocket()
                    // Set before bind so a restart can take the port while old connections on it
                    // are still closing.
                    server.reuseAddress = true
                    // Listens on loopback only, so only processes on the device can connect.
                    server.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), PROXY_PORT))
                    proxyServerSocket = server

                    while (isProxyRunning.get() && !server.isClosed) {
                        val client = server.accept()
                        // Each client gets its own pool thread, so a long TS relay never blocks
                        // accept.
                        executor.execute { handleProxyClient(client) }
                    }
                } catch (_: Exception) {
                    // Any bind or accept failure clears the flag, and the next
                    // ensureLocalStreamProxyRunning call starts over.
                    isProxyRunning.set(false)
                }
            }
        }

        fun buildProxyStreamUrl(rawStreamUrl: String): String {
            return "http://127.0.0.1:$PROXY_PORT/stream?url=" + Uri.encode(rawStreamUrl) + "&key=" + PROXY_KEY
        }

        /**
         * Speaks minimal HTTP/1.1: it reads the request line, skips headers up to the blank line
         * and ignores any body. Every method other than OPTIONS is served the same way.
         */
        private fun handleProxyClient(client: Socket) {
            var upstreamConn: HttpURLConnection? = null
            try {
                // The 15-second timeout bounds how long a silent client can hold this thread.
                client.soTimeout = 15_000
                client.tcpNoDelay = true
                val reader = BufferedReader(InputStreamReader(client.inputStream, Charsets.UTF_8))
                val requestLine = reader.readLine() ?: return
                val parts = requestLine.split(" ")
                // A malformed request line closes the socket with no reply.
                if (parts.size < 2) return
                val method = parts[0].uppercase()
                val pathAndQuery = parts[1]

                var line: String?
                do {
                    line = reader.readLine()
                } while (line != null && line.isNotEmpty())

                val out = client.getOutputStream()
                if (method == "OPTIONS") {
                    writeCorsPreflight(out)
                    return
                }

                // Prefixing the loopback origin lets Uri parse the path and query.
                // getQueryParameter returns the url value already decoded.
                val uri = Uri.parse("http://127.0.0.1$pathAndQuery")
                val targetUrl = uri.getQueryParameter("url")
                if (targetUrl.isNullOrBlank()) {
                    writeHttpError(out, 400, "Missing url parameter")
                    return
                }
                // The url check comes first, so a request with no url gets 400 even without a key.
                if (uri.getQueryParameter("key") != PROXY_KEY) {
                    writeHttpError(out, 403, "Not a stream of this app")
                    return
                }

                val lowerTarget = targetUrl.substringBefore("?").lowercase()
                // Guesses HLS from the target path alone. Anything else counts as one continuous
                // stream.
                val looksHls = lowerTarget.endsWith(".m3u8") || lowerTarget.endsWith(".aac") || lowerTarget.contains("/hls/") || lowerTarget.contains("playlist") || lowerTarget.contains("chunklist")

                // Only one non-HLS stream is relayed at a time. HLS pieces are short fetches that
                // may overlap freely.
                if (!looksHls) {
                    // Eğer yeni bir kanal (tek bir .ts akışı) isteniyorsa eski asılı kalan bağlantıyı kapat
                    activeStreamUpstreamConn?.let { oldConn ->
                        activeStreamUpstreamConn = null
                        try { oldConn.disconnect() } catch (_: Exception) {}
                    }
                }

                val upstream = openConnectionFollowingRedirects(targetUrl)
                upstreamConn = upstream
                if (!looksHls) {
                    // Registering the connection lets the next non-HLS request, or a new playlist
                    // fetch, disconnect it. The read in the relay loop then fails and that thread
                    // ends.
                    activeStreamUpstreamConn = upstream
                }

                val code = upstream.responseCode
                val effectiveUrl = upstream.url.toString()
                val contentType = (upstream.contentType ?: "").lowercase()

                // Redirects were already followed, so this is the final upstream status, passed on
                // with the reason text "Error".
                if (code !in 200..299) {
                    writeHttpError(out, code, "Upstream returned $code")
                    return
                }

                val lowerEffective = effectiveUrl.substringBefore("?").lowercase()
                // Any one sign is enough: the final URL or the target ends in .m3u8, or the
                // content type contains mpegurl.
                val isManifest = lowerEffective.endsWith(".m3u8") || lowerTarget.endsWith(".m3u8") || contentType.contains("mpegurl")

                if (!isManifest) {
                    // Falls back to video/mp2t when upstream sends no type. No Content-Length is
                    // sent, so the body ends when the socket closes.
                    val mime = if (contentType.isNotBlank()) contentType else "video/mp2t"
                    val headerBuilder = StringBuilder()
                    headerBuilder.append("HTTP/1.1 200 OK\r\n")
                    headerBuilder.append("Content-Type: $mime\r\n")
                    headerBuilder.append("Access-Control-Allow-Origin: *\r\n")
                    headerBuilder.append("Access-Control-Allow-Methods: GET, OPTIONS\r\n")
                    headerBuilder.append("Access-Control-Allow-Headers: *\r\n")
                    headerBuilder.append("Cache-Control: no-cache\r\n")
                    headerBuilder.append("Connection: close\r\n\r\n")
                    
                    val headerBytes = headerBuilder.toString().toByteArray(Charsets.UTF_8)
                    out.write(headerBytes)
                    out.flush()

                    // Veri değiştirilmeden olduğu gibi aktarılır
                    val inStream = BufferedInputStream(upstream.inputStream, 65536)
                    val buf = ByteArray(32768)
                    var n: Int
                    // Flushing each chunk keeps live latency low. The loop ends at upstream end of
                    // stream or when a read or write throws.
                    while (inStream.read(buf).also { n = it } > 0) {
                        out.write(buf, 0, n)
                        out.flush()
                    }
                    return
                }

                // The whole manifest is read first because its rewritten length is needed for
                // Content-Length.
                val manifestBody = BufferedReader(InputStreamReader(upstream.inputStream, Charsets.UTF_8), 8192).use { it.readText() }
                val rewritten = rewriteM3u8Manifest(manifestBody, effectiveUrl)
                val manifestBytes = rewritten.toByteArray(Charsets.UTF_8)

                val hdrBuilder = StringBuilder()
                hdrBuilder.append("HTTP/1.1 200 OK\r\n")
                hdrBuilder.append("Content-Type: application/vnd.apple.mpegurl\r\n")
                hdrBuilder.append("Content-Length: ${manifestBytes.size}\r\n")
                hdrBuilder.append("Access-Control-Allow-Origin: *\r\n")
                hdrBuilder.append("Access-Control-Allow-Methods: GET, OPTIONS\r\n")
                hdrBuilder.append("Access-Control-Allow-Headers: *\r\n")
                hdrBuilder.append("Cache-Control: no-cache\r\n")
                hdrBuilder.append("Connection: close\r\n\r\n")

                val manifestHeaderBytes = hdrBuilder.toString().toByteArray(Charsets.UTF_8)
                out.write(manifestHeaderBytes)
                out.write(manifestBytes)
                out.flush()
            } catch (_: Exception) {
            } finally {
                // Clears the shared slot only if it still holds this connection, so a newer stream
                // stays registered.
                if (activeStreamUpstreamConn == upstreamConn) {
                    activeStreamUpstreamConn = null
                }
                upstreamConn?.let {
                    try { it.disconnect() } catch (_: Exception) {}
                }
                try { client.close() } catch (_: Exception) {}
            }
        }

        private fun rewriteM3u8Manifest(manifest: String, baseUrl: String): String {
            val base = try { URL(baseUrl) } catch (_: Exception) { return manifest }
            val sb = StringBuilder(manifest.length + 512)
            for (rawLine in manifest.lines()) {
                val ln = rawLine.trim()
                if (ln.isEmpty()) {
                    sb.append('\n')
                    continue
                }
                if (ln.startsWith("#")) {
                    sb.append(ln.replace(URI_ATTRIBUTE) { m ->
                        val abs = try { URL(base, m.groupValues[1]).toString() } catch (_: Exception) { return@replace m.value }
                        "URI=\"" + buildProxyStreamUrl(abs) + "\""
                    }).append('\n')
                    continue
                }
                // An entry that cannot be resolved is still proxied as written. The http/https
                // test is case-sensitive.
                val abs = try {
                    if (ln.startsWith("http://") || ln.startsWith("https://")) ln else URL(base, ln).toString()
                } catch (_: Exception) {
                    ln
                }
                sb.append(buildProxyStreamUrl(abs)).append('\n')
            }
            return sb.toString()
        }

        /**
         * Follows redirects by hand because HttpURLConnection does not follow hops between http
         * and https. Relative Location values resolve against the current URL. A 3xx with no
         * Location is returned as it is.
         */
        private fun openConnectionFollowingRedirects(rawUrl: String, maxRedirects: Int = 6, userAgent: String = IPTV_USER_AGENT): HttpURLConnection {
            var current = rawUrl
            repeat(maxRedirects) {
                val conn = (URL(current).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false
                    connectTimeout = 12_000
                    readTimeout = 25_000
                    setRequestProperty("User-Agent", userAgent)
                    setRequestProperty("Accept", "*/*")
                    setRequestProperty("Connection", "keep-alive")
                }
                // Reading responseCode sends the request, so each redirect hop costs one round
                // trip.
                val code = conn.responseCode
                if (code in 300..399) {
                    val loc = conn.getHeaderField("Location")
                    conn.disconnect()
                    if (loc.isNullOrBlank()) return conn
                    current = try { URL(URL(current), loc).toString() } catch (_: Exception) { loc }
                } else {
                    return conn
                }
            }
            // After maxRedirects hops, a new connection to the last location is returned unopened.
            // Its own redirect setting is left at the default, and the caller's first status read
            // sends the request.
            return (URL(current).openConnection() as HttpURLConnection).apply {
                connectTimeout = 12_000
                readTimeout = 25_000
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("Accept", "*/*")
            }
        }

        /**
         * Answers CORS preflight with 204 and permissive headers, so page scripts from any origin
         * can fetch through the proxy.
         */
        private fun writeCorsPreflight(out: OutputStream) {
            val resp = "HTTP/1.1 204 No Content\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Access-Control-Allow-Methods: GET, OPTIONS\r\n" +
                "Access-Control-Allow-Headers: *\r\n" +
                "Connection: close\r\n\r\n"
            out.write(resp.toByteArray(Charsets.UTF_8))
            out.flush()
        }

        /**
         * The reason phrase is always "Error" whatever the code. Content-Length matches the UTF-8
         * byte length of the message.
         */
        private fun writeHttpError(out: OutputStream, code: Int, msg: String) {
            val body = msg.toByteArray(Charsets.UTF_8)
            val resp = "HTTP/1.1 $code Error\r\n" +
                "Content-Type: text/plain; charset=utf-8\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Content-Length: ${body.size}\r\n" +
                "Connection: close\r\n\r\n"
            out.write(resp.toByteArray(Charsets.UTF_8))
            out.write(body)
            out.flush()
        }
    }
}
