/*
 * Renders a completed trip as a fixed 1080x1380 PNG bitmap, writes it to a cache subfolder and
 * returns the file. renderTripCardPng is the only entry point. It prunes old files, paints the
 * background and border, then stacks the header text, the route box, the map panel and a
 * two-column grid of six metric tiles from top to bottom by advancing one running y coordinate.
 * The private helpers each allocate their own paints and draw into the same canvas. ellipsize
 * clips every variable string to a pixel width so that no line runs past its panel.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Sürüş özetini paylaşım için 1080x1380 PNG kartına çizer.
 */
object TripShareCardRenderer {

    /**
     * Card size in pixels. Every layout offset below is an absolute pixel value tuned to this
     * size, so changing it without moving them leaves gaps or overlaps.
     */
    private const val CARD_W = 1080
    private const val CARD_H = 1380

    /**
     * Throws IOException when the output file cannot be opened or written. All work runs on the
     * calling thread and allocates a full ARGB_8888 bitmap: 1080 × 1380 × 4 bytes = 5,961,600
     * bytes.
     */
    @Throws(IOException::class)
    fun renderTripCardPng(context: Context, trip: TripTrackerManager.CompletedTripRecord): File {
        // Cards go into their own subfolder, so the age-based pruning below only touches files
        // produced here.
        val cacheDir = File(context.cacheDir, "shared_trips")
        if (!cacheDir.exists()) cacheDir.mkdirs()
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an Int. Any file last modified more
        // than one day ago is deleted.
        val yesterday = System.currentTimeMillis() - (24 * 60 * 60 * 1000)
        // listFiles returns null if the folder cannot be listed, and the ?. call then skips
        // pruning. Failed deletes are swallowed by runCatching, so pruning never stops a render.
        cacheDir.listFiles()?.forEach { f ->
            if (f.lastModified() < yesterday) runCatching { f.delete() }
        }

        // Everything below draws into this one bitmap, which is recycled only after it has been
        // compressed at the end.
        val bmp = Bitmap.createBitmap(CARD_W, CARD_H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        val typefaceBold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        val typefaceReg = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)

        // Diagonal gradient from the top-left to the bottom-right corner, with its middle stop at
        // 52% of the way. It fills the whole card first so that later panels paint over it.
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, 0f, CARD_W.toFloat(), CARD_H.toFloat(),
                intArrayOf(
                    Color.parseColor("#070B14"),
                    Color.parseColor("#0F172A"),
                    Color.parseColor("#090D18")
                ),
                floatArrayOf(0f, 0.52f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRect(0f, 0f, CARD_W.toFloat(), CARD_H.toFloat(), bg)

        // The border is inset 24 px on each side, so it spans 24..1056 horizontally and 24..1356
        // vertically.
        val borderRect = RectF(24f, 24f, CARD_W - 24f, CARD_H - 24f)
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f
            // Passing null positions spreads the three colors evenly along the diagonal.
            shader = LinearGradient(
                0f, 0f, CARD_W.toFloat(), CARD_H.toFloat(),
                intArrayOf(
                    Color.parseColor("#00E5FF"),
                    Color.parseColor("#7C3AED"),
                    Color.parseColor("#10B981")
                ),
                null,
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRoundRect(borderRect, 36f, 36f, borderPaint)

        // y is a running baseline, and each section adds its own height to it. Traced through: 84
        // for the badge, 132 for the date, 168 for the time line, then 196 as the top of the route
        // box.
        var y = 84f
        val badgePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#38BDF8")
            textSize = 24f
            typeface = typefaceBold
            letterSpacing = 0.08f
        }
        canvas.drawText("SENSEY'S AUTO  •  SÜRÜŞ & SEYAHAT RAPORU", 62f, y, badgePaint)

        y += 48f
        val datePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#F8FAFC")
            textSize = 36f
            typeface = typefaceBold
        }
        val dateStr = TripTrackerManager.formatDateTurkish(trip.startTimeMs)
        // A width of 950 leaves a 62 px left margin and 68 px on the right of the 1080 px card.
        canvas.drawText(ellipsize(dateStr, datePaint, 950f), 62f, y, datePaint)

        y += 36f
        val subPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#94A3B8")
            textSize = 24f
            typeface = typefaceReg
        }
        // The note is appended only when it contains non-whitespace, so an empty note adds no
        // separator.
        val timeRangeStr = "Saat: ${TripTrackerManager.formatTimeHm(trip.startTimeMs)} ➔ " +
                "${TripTrackerManager.formatTimeHm(trip.endTimeMs)}" +
                if (trip.customNote.isNotBlank()) "  •  ${trip.customNote}" else ""
        canvas.drawText(ellipsize(timeRangeStr, subPaint, 950f), 62f, y, subPaint)

        y += 28f
        // With the traced y the route box spans 196..398. It is drawn first so the dots and text
        // below land on top of it.
        val routeBoxRect = RectF(54f, y, CARD_W - 54f, y + 202f)
        drawGlassPanel(canvas, routeBoxRect, "#131C31", "#2638BDF8")

        val dot1Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#22C55E") }
        // The start dot, the dashed connector and the end dot all share x 96, so together they
        // read as one vertical line.
        canvas.drawCircle(96f, y + 50f, 12f, dot1Paint)

        val labelLinePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#94A3B8")
            textSize = 20f
            typeface = typefaceBold
        }
        val valueLinePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FFFFFF")
            textSize = 31f
            typeface = typefaceBold
        }

        canvas.drawText("KALKIŞ (${TripTrackerManager.formatTimeHm(trip.startTimeMs)})", 124f, y + 40f, labelLinePaint)
        // Locations are clipped to 860 px, which from x 124 ends at 984, inside the box's right
        // edge at 1026.
        canvas.drawText(ellipsize(trip.startLocation, valueLinePaint, 860f), 124f, y + 76f, valueLinePaint)

        val connectorDashPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#475569")
            style = Paint.Style.STROKE
            strokeWidth = 3f
            pathEffect = DashPathEffect(floatArrayOf(6f, 6f), 0f)
        }
        // The dash runs from y+68 to y+118. That lies between the bottom of the start dot (50 + 12
        // = 62) and the top of the end dot (136 − 12 = 124).
        canvas.drawLine(96f, y + 68f, 96f, y + 118f, connectorDashPaint)

        val dot2Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F43F5E") }
        canvas.drawCircle(96f, y + 136f, 12f, dot2Paint)

        canvas.drawText("VARIŞ (${TripTrackerManager.formatTimeHm(trip.endTimeMs)})", 124f, y + 126f, labelLinePaint)
        canvas.drawText(ellipsize(trip.endLocation, valueLinePaint, 860f), 124f, y + 162f, valueLinePaint)

        // The waypoint line appears only when there are more than two waypoints. It sits at y+190,
        // near the bottom of the 202 px box.
        if (trip.routeWaypoints.size > 2) {
            val midPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#7DD3FC")
                textSize = 19f
                typeface = typefaceReg
            }
            val wpStr = "Güzergah: " + trip.routeWaypoints.joinToString(" ➔ ")
            canvas.drawText(ellipsize(wpStr, midPaint, 880f), 124f, y + 190f, midPaint)
        }

        // 224 = 202 px box height + 22 px gap, so with the traced values the map panel spans
        // 420..780.
        y += 224f
        val mapRect = RectF(54f, y, CARD_W - 54f, y + 360f)
        drawGlassPanel(canvas, mapRect, "#0B1222", "#3300E5FF")
        drawRoutePolylineBox(canvas, mapRect, trip, typefaceBold, typefaceReg)

        // 384 = 360 px map height + 24 px gap, so the tile grid starts at 804.
        y += 384f
        val gridW = CARD_W - 108f
        // gridW is 972 and a 24 px gutter separates the columns, so each tile is cellW = (972 −
        // 24) / 2 = 474 px wide.
        val cellW = (gridW - 24f) / 2f
        val cellH = 152f

        val distKm = TripTrackerManager.formatKm(trip.totalDistanceKm) + " km"
        val drivingTimeStr = TripTrackerManager.formatDurationShort(trip.netDrivingDurationMs)
        // A zero break duration shows a fixed label instead of a formatted zero.
        val breakTimeStr = if (trip.totalBreakDurationMs > 0)
            TripTrackerManager.formatDurationShort(trip.totalBreakDurationMs) else "Mola Yok"
        val breakSub = if (trip.breakCount > 0) "${trip.breakCount} kez mola verildi" else "Kesintisiz sürüş"
        // Speeds are rounded to whole numbers, so 87.5 becomes 88.
        val maxSpeedStr = "${trip.maxSpeedKmh.roundToInt()} km/s"
        val maxSpeedSub = if (trip.maxSpeedLocation.isNotBlank()) trip.maxSpeedLocation else "GPS tepe hızı"
        val avgDriveSpeedStr = "${trip.avgDrivingSpeedKmh.roundToInt()} km/s"
        val avgOverallSpeedStr = "Genel ort: ${trip.avgOverallSpeedKmh.roundToInt()} km/s"
        val totalElapsedStr = TripTrackerManager.formatDurationShort(trip.totalElapsedMs)
        // hasCalc decides two tiles. When it is true, the distance tile's subtitle shows the total
        // elapsed time and the last tile shows energy or cost. Otherwise the distance tile keeps
        // its GPS note and the last tile shows the total elapsed time.
        val energyInfo = TripTrackerManager.resolveTripEnergyInfo(context, trip.totalDistanceKm, trip)

        // Column x ranges are 54..528 on the left and 552..1026 on the right (54 + 474 + 24 =
        // 552).
        drawMetricTile(
            canvas,
            RectF(54f, y, 54f + cellW, y + cellH),
            "YAPILAN YOL",
            distKm,
            if (energyInfo.hasCalc) "Toplam seyahat: " + totalElapsedStr else "GPS Hassas Mesafe",
            "#38BDF8",
            typefaceBold,
            typefaceReg
        )
        drawMetricTile(
            canvas,
            RectF(54f + cellW + 24f, y, CARD_W - 54f, y + cellH),
            "NET SÜRÜŞ SÜRESİ",
            drivingTimeStr,
            "Molalar hariç direksiyon",
            "#4ADE80",
            typefaceBold,
            typefaceReg
        )

        // Each row advances by 152 + 20, giving row tops of 804, 976 and 1148. The last row ends
        // at 1300, above the footer baseline at 1334.
        y += cellH + 20f
        drawMetricTile(
            canvas,
            RectF(54f, y, 54f + cellW, y + cellH),
            "MOLA SÜRESİ",
            breakTimeStr,
            breakSub,
            "#FBBF24",
            typefaceBold,
            typefaceReg
        )
        drawMetricTile(
            canvas,
            RectF(54f + cellW + 24f, y, CARD_W - 54f, y + cellH),
            "EN YÜKSEK HIZ",
            maxSpeedStr,
            maxSpeedSub,
            "#FB7185",
            typefaceBold,
            typefaceReg
        )

        y += cellH + 20f
        drawMetricTile(
            canvas,
            RectF(54f, y, 54f + cellW, y + cellH),
            "ORTALAMA HIZ",
            avgDriveSpeedStr,
            avgOverallSpeedStr,
            "#A78BFA",
            typefaceBold,
            typefaceReg
        )
        if (energyInfo.hasCalc) {
            // Only the exact string "ev" selects the first title. Any other energyType, including
            // an empty one, gets the other title.
            val costTitle = if (energyInfo.energyType == "ev") "ENERJİ & MALİYET" else "YAKIT & MALİYET"
            // When a cost is available, it becomes the main value and consumption moves to the
            // subtitle. Without a cost, consumption becomes the main value.
            val costVal = if (energyInfo.costFormatted.isNotEmpty()) {
                "~" + energyInfo.costFormatted
            } else {
                energyInfo.usedFormatted
            }
            val costSub = if (energyInfo.costFormatted.isNotEmpty()) {
                "Tüketim: " + energyInfo.usedFormatted
            } else {
                "Ortalama tüketime göre"
            }
            drawMetricTile(
                canvas,
                RectF(54f + cellW + 24f, y, CARD_W - 54f, y + cellH),
                costTitle,
                costVal,
                costSub,
                "#2DD4BF",
                typefaceBold,
                typefaceReg
            )
        } else {
            drawMetricTile(
                canvas,
                RectF(54f + cellW + 24f, y, CARD_W - 54f, y + cellH),
                "TOPLAM SEYAHAT",
                totalElapsedStr,
                "Kalkıştan varışa toplam",
                "#2DD4BF",
                typefaceBold,
                typefaceReg
            )
        }

        val footerPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#64748B")
            textSize = 21f
            typeface = typefaceBold
            textAlign = Paint.Align.CENTER
        }
        // Centered at half the card width, 46 px above the bottom edge, which places it 22 px
        // inside the border.
        canvas.drawText("Sensey's Auto Browser  •  Akıllı Araç Multimedya & Sürüş Asistanı", CARD_W / 2f, CARD_H - 46f, footerPaint)

        // The file is named by trip id, so rendering the same trip again overwrites the earlier
        // card instead of adding a file.
        val outFile = File(cacheDir, "surus_raporu_${trip.id}.png")
        // PNG is lossless, so the quality argument of 100 has no effect. use closes the stream
        // even if compress throws.
        FileOutputStream(outFile).use { fos ->
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
        }
        // Frees the pixel memory at once. The bitmap must not be used after this call.
        bmp.recycle()
        return outFile
    }

    /**
     * Fills and then strokes the same rounded rectangle with a 24 px corner radius, so the border
     * sits on top of the fill. Color.parseColor throws IllegalArgumentException on a malformed hex
     * string. Eight-digit values carry an alpha channel.
     */
    private fun drawGlassPanel(canvas: Canvas, rect: RectF, fillHex: String, borderHex: String) {
        val pFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor(fillHex)
            style = Paint.Style.FILL
        }
        val pBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor(borderHex)
            style = Paint.Style.STROKE
            strokeWidth = 2f
        }
        canvas.drawRoundRect(rect, 24f, 24f, pFill)
        canvas.drawRoundRect(rect, 24f, 24f, pBorder)
    }

    /**
     * Draws one grid tile: a panel, a vertical accent strip, then title, value and subtitle at
     * fixed offsets from the tile top. The strip and the value text share accentHex, so each
     * metric keeps a single color.
     */
    private fun drawMetricTile(
        canvas: Canvas,
        rect: RectF,
        title: String,
        value: String,
        sub: String,
        accentHex: String,
        boldFont: Typeface,
        regFont: Typeface
    ) {
        drawGlassPanel(canvas, rect, "#131C31", "#24FFFFFF")

        val accentStrip = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor(accentHex)
            style = Paint.Style.FILL
        }
        // The strip is 8 px wide (left+16..left+24) and inset 22 px from top and bottom, so a 152
        // px tile gets a strip 108 px tall.
        canvas.drawRoundRect(RectF(rect.left + 16f, rect.top + 22f, rect.left + 24f, rect.bottom - 22f), 4f, 4f, accentStrip)

        val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#94A3B8")
            textSize = 20f
            typeface = boldFont
        }
        val valPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor(accentHex)
            textSize = 42f
            typeface = boldFont
        }
        val subPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#CBD5E1")
            textSize = 19f
            typeface = regFont
        }

        // Text starts at left+40, so subtracting 56 leaves a 16 px right margin. A 474 px tile
        // therefore clips every line to 418 px.
        val maxW = rect.width() - 56f
        canvas.drawText(ellipsize(title, titlePaint, maxW), rect.left + 40f, rect.top + 42f, titlePaint)
        canvas.drawText(ellipsize(value, valPaint, maxW), rect.left + 40f, rect.top + 96f, valPaint)
        canvas.drawText(ellipsize(sub, subPaint, maxW), rect.left + 40f, rect.top + 128f, subPaint)
    }

    /**
     * Draws a light grid, a header and a legend, then either the recorded route scaled to fit or,
     * with fewer than two points, a fixed placeholder curve. Coordinates are projected by plain
     * arithmetic on latitude and longitude, with no map tiles.
     */
    private fun drawRoutePolylineBox(
        canvas: Canvas,
        rect: RectF,
        trip: TripTrackerManager.CompletedTripRecord,
        boldFont: Typeface,
        regFont: Typeface
    ) {
        val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1438BDF8")
            strokeWidth = 1.2f
        }
        val colCount = 8
        val rowCount = 5
        // The loops start at 1, so only interior lines are drawn: 7 vertical and 4 horizontal,
        // each inset 12 px from the panel edges.
        val colStep = rect.width() / colCount
        val rowStep = rect.height() / rowCount

        for (c in 1 until colCount) {
            val x = rect.left + c * colStep
            canvas.drawLine(x, rect.top + 12f, x, rect.bottom - 12f, gridPaint)
        }
        for (r in 1 until rowCount) {
            val yLine = rect.top + r * rowStep
            canvas.drawLine(rect.left + 12f, yLine, rect.right - 12f, yLine, gridPaint)
        }

        val headerPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#94A3B8")
            textSize = 19f
            typeface = boldFont
        }
        canvas.drawText("GPS ROTA ÖZETİ & HIZ HARİTASI", rect.left + 24f, rect.top + 34f, headerPaint)

        val legendPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#CBD5E1")
            textSize = 17f
            typeface = regFont
            textAlign = Paint.Align.RIGHT
        }
        canvas.drawText("Düşük  ●  Orta  ●  Otoyol", rect.right - 24f, rect.top + 34f, legendPaint)

        // The padding keeps the route clear of the header row and the panel edges. For the 972x360
        // map panel it leaves an 844x252 content area.
        val padX = 64f
        val padTop = 62f
        val padBottom = 46f
        val contentLeft = rect.left + padX
        val contentRight = rect.right - padX
        val contentTop = rect.top + padTop
        val contentBottom = rect.bottom - padBottom
        // coerceAtLeast keeps the scale divisors positive if the panel is smaller than the
        // padding.
        val contentW = (contentRight - contentLeft).coerceAtLeast(10f)
        val contentH = (contentBottom - contentTop).coerceAtLeast(10f)

        val pointsList = trip.routePoints
        if (pointsList.size >= 2) {
            // The bounding box of all route points serves as the origin and span of the
            // projection.
            var minLat = Double.POSITIVE_INFINITY
            var maxLat = Double.NEGATIVE_INFINITY
            var minLon = Double.POSITIVE_INFINITY
            var maxLon = Double.NEGATIVE_INFINITY
            pointsList.forEach { p ->
                if (p.lat < minLat) minLat = p.lat
                if (p.lat > maxLat) maxLat = p.lat
                if (p.lon < minLon) minLon = p.lon
                if (p.lon > maxLon) maxLon = p.lon
            }

            // A degree of longitude shrinks with cos(latitude), so the longitude span is scaled by
            // the cosine at the mid latitude to keep the route's shape. The cosine is floored at
            // 0.25 so the east-west span cannot collapse at high latitudes.
            val midLatRad = Math.toRadians((minLat + maxLat) * 0.5)
            val cosLat = cos(midLatRad).coerceAtLeast(0.25)
            // A minimum span of 0.0012 degrees avoids division by zero when every point shares a
            // latitude or a longitude.
            val spanLatDeg = max(maxLat - minLat, 0.0012)
            val spanLonDegScaled = max((maxLon - minLon) * cosLat, 0.0012)
            // One scale for both axes keeps the aspect ratio. Example: latitudes 40.00..40.01 and
            // a longitude span of 0.02 give cosLat ≈ 0.766 and a scaled span of ≈ 0.0153. scale =
            // min(844 / 0.0153 ≈ 55,100, 252 / 0.01 = 25,200) = 25,200, so the height fills 252 px
            // and the width uses about 386 px.
            val scale = minOf(contentW / spanLonDegScaled.toFloat(), contentH / spanLatDeg.toFloat())

            val usedW = (spanLonDegScaled * scale).toFloat()
            val usedH = (spanLatDeg * scale).toFloat()
            // The leftover space is split evenly to center the route. In the example, offX ≈
            // contentLeft + (844 − 386) / 2 ≈ contentLeft + 229.
            val offX = contentLeft + (contentW - usedW) * 0.5f
            val offY = contentTop + (contentH - usedH) * 0.5f

            fun mapX(lon: Double): Float =
                (offX + ((lon - minLon) * cosLat * scale)).toFloat()

            // Canvas y grows downward while latitude grows northward, so the offset from minLat is
            // subtracted from the bottom of the used area.
            fun mapY(lat: Double): Float =
                (offY + usedH - ((lat - minLat) * scale)).toFloat()

            // The whole route is one path, stroked wide and translucent as a glow underneath the
            // colored segments.
            val polyPath = Path().apply {
                moveTo(mapX(pointsList[0].lon), mapY(pointsList[0].lat))
                for (i in 1 until pointsList.size) {
                    lineTo(mapX(pointsList[i].lon), mapY(pointsList[i].lat))
                }
            }

            val routeGlow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#3800E5FF")
                style = Paint.Style.STROKE
                strokeWidth = 14f
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            canvas.drawPath(polyPath, routeGlow)

            val segmentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 6.5f
                strokeCap = Paint.Cap.ROUND
            }
            // Each segment takes the color of the speed at its end point, so n points yield n − 1
            // separately colored lines.
            for (i in 1 until pointsList.size) {
                val prev = pointsList[i - 1]
                val curr = pointsList[i]
                segmentPaint.color = speedToColor(curr.speedKmh)
                canvas.drawLine(mapX(prev.lon), mapY(prev.lat), mapX(curr.lon), mapY(curr.lat), segmentPaint)
            }

            val breakPinPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F59E0B") }
            val breakRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                style = Paint.Style.STROKE
                strokeWidth = 2.5f
            }
            for (b in trip.breaks) {
                // Breaks at exactly 0,0 are skipped. Other breaks are clamped to the content area,
                // so one outside the route's bounding box is pinned to the nearest edge.
                if (b.lat == 0.0 && b.lon == 0.0) continue
                val dotX = mapX(b.lon).coerceIn(contentLeft, contentRight)
                val dotY = mapY(b.lat).coerceIn(contentTop, contentBottom)
                canvas.drawCircle(dotX, dotY, 9f, breakPinPaint)
                canvas.drawCircle(dotX, dotY, 9f, breakRing)
            }

            // The endpoint pins are drawn last, so they sit above the polyline and the break pins.
            val startX = mapX(pointsList.first().lon)
            val startY = mapY(pointsList.first().lat)
            drawEndpointPin(canvas, startX, startY, "#22C55E", "K", boldFont)

            val endX = mapX(pointsList.last().lon)
            val endY = mapY(pointsList.last().lat)
            drawEndpointPin(canvas, endX, endY, "#F43F5E", "V", boldFont)
        } else {
            // The fallback curve is a fixed S-shaped cubic from lower left to upper right with the
            // same pins, so the panel is never left blank.
            val x1 = contentLeft + 50f
            val y1 = contentTop + contentH * 0.65f
            val x2 = contentRight - 50f
            val y2 = contentTop + contentH * 0.35f
            val p = Path().apply {
                moveTo(x1, y1)
                cubicTo(
                    contentLeft + contentW * 0.35f, contentTop + 10f,
                    contentLeft + contentW * 0.65f, contentBottom - 10f,
                    x2, y2
                )
            }
            val mapPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#38BDF8")
                style = Paint.Style.STROKE
                strokeWidth = 6.5f
                strokeCap = Paint.Cap.ROUND
            }
            canvas.drawPath(p, mapPaint)

            drawEndpointPin(canvas, x1, y1, "#22C55E", "K", boldFont)
            drawEndpointPin(canvas, x2, y2, "#F43F5E", "V", boldFont)
        }
    }

    /**
     * Draws a 15 px filled circle with a white ring. drawText positions by baseline, so the letter
     * is shifted down 5.5 px to sit roughly centered.
     */
    private fun drawEndpointPin(canvas: Canvas, x: Float, y: Float, colorHex: String, letter: String, boldFont: Typeface) {
        val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(colorHex) }
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 3f
        }
        val letterPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 16f
            typeface = boldFont
            textAlign = Paint.Align.CENTER
        }
        canvas.drawCircle(x, y, 15f, circlePaint)
        canvas.drawCircle(x, y, 15f, ringPaint)
        canvas.drawText(letter, x, y + 5.5f, letterPaint)
    }

    /**
     * The bands are tested in ascending order with strict less-than. Example: 50 km/h falls in the
     * second band, and exactly 115 falls into the last one.
     */
    private fun speedToColor(speedKmh: Float): Int {
        return when {
            speedKmh < 45f -> Color.parseColor("#38BDF8")
            speedKmh < 85f -> Color.parseColor("#4ADE80")
            speedKmh < 115f -> Color.parseColor("#FBBF24")
            else -> Color.parseColor("#FB7185")
        }
    }

    /**
     * Returns the text unchanged when it fits within maxWidth. Otherwise it cuts the text and
     * appends an ellipsis at the end. Width is measured with the given paint, so its size and
     * typeface must already be set.
     */
    private fun ellipsize(text: String, paint: TextPaint, maxWidth: Float): String {
        return TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END).toString()
    }
}
