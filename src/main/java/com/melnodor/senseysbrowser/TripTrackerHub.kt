/*
 * Builds the whole trip-tracking dashboard as one HTML page string and injects the caller's
 * starting state into its script as the global dashState. The page's script draws the live
 * cockpit, the saved-trip history page and two modals from that state. Each button calls a method
 * on window.SenseysTripBridge and passes the returned JSON to applyFullDashboard, which re-renders
 * everything. The host can also push data through window.__onNativeTripFullState for the full
 * state, or window.__onNativeTripLiveTick, which replaces only dashState.active and redraws the
 * cockpit. The first render runs at the script's end, after every function it needs has been
 * declared.
 */
package com.melnodor.senseysbrowser

/**
 * Holds no fields, so each call depends only on its argument and returns a freshly assembled page.
 */
object TripTrackerHub {

    /**
     * Splices initialDashboardJson into the script unquoted, as the initializer of dashState, so
     * it must be a JSON object literal, not a quoted string. The later applyFullDashboard call
     * then takes the non-string branch and skips JSON.parse. The replacement leaves the decoded
     * value unchanged: a note containing "</b>" reaches the page as "<\/b>", and because "\/" is a
     * legal escape inside JSON and JavaScript strings, the script still reads it as "</b>". Since
     * "<" can only appear inside string literals in valid JSON, every rewritten "</" falls inside
     * a string.
     */
    fun buildTripTrackerHtml(initialDashboardJson: String): String {
        // Escape "</" so the embedded JSON cannot close the surrounding <script> tag.
        val safeInitialJson = initialDashboardJson.replace("</", "<\\/")
        // Because this is a raw string, backslashes such as the \' in the settings text and the
        // JavaScript regex literals reach the page exactly as written. The only template
        // substitution is $safeInitialJson. The Leaflet URL placeholders like {s} carry no dollar
        // sign, so Kotlin leaves them for Leaflet. Leaflet loads async from unpkg, so the detail
        // map checks window.L and falls back to the canvas drawing while it is absent. trimIndent
        // strips the shared leading indentation and the first and last blank lines, so the
        // document begins with the DOCTYPE line.
        return """
            <!DOCTYPE html>
            <html lang="tr">
            <head>
                <meta charset="UTF-8" />
                <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no" />
                <title>Sürüş Takibi &amp; Raporlar — Sensey's Auto Browser</title>
                <link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css" />
                <script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js" async></script>
                <style>
                    * {
                        box-sizing: border-box;
                        margin: 0;
                        padding: 0;
                        user-select: none;
                        -webkit-user-select: none;
                        -webkit-tap-highlight-color: transparent;
                    }
                    input {
                        user-select: text;
                        -webkit-user-select: text;
                    }
                    html, body {
                        width: 100%;
                        height: 100%;
                        background: radial-gradient(circle at 15% 10%, #131f38 0%, #090d16 58%, #060911 100%);
                        color: #f8fafc;
                        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;
                        overflow: hidden;
                    }
                    .shell {
                        display: flex;
                        flex-direction: column;
                        width: 100%;
                        height: 100%;
                    }
                    .topbar {
                        height: 52px;
                        padding: 0 14px;
                        background: rgba(11, 16, 28, 0.94);
                        border-bottom: 1px solid rgba(56, 189, 248, 0.22);
                        display: flex;
                        align-items: center;
                        justify-content: space-between;
                        gap: 10px;
                        flex-shrink: 0;
                    }
                    .top-left {
                        display: flex;
                        align-items: center;
                        gap: 8px;
                        min-width: 0;
                    }
                    .top-right {
                        display: flex;
                        align-items: center;
                        gap: 7px;
                        flex-shrink: 0;
                    }
                    .top-title {
                        font-size: 16px;
                        font-weight: 900;
                        letter-spacing: 0.2px;
                        color: #f8fafc;
                        white-space: nowrap;
                        overflow: hidden;
                        text-overflow: ellipsis;
                    }
                    .status-pill {
                        padding: 5px 11px;
                        border-radius: 999px;
                        font-size: 11.5px;
                        font-weight: 800;
                        border: 1px solid rgba(148, 163, 184, 0.35);
                        background: rgba(30, 41, 59, 0.75);
                        color: #cbd5e1;
                        white-space: nowrap;
                    }
                    .status-pill.driving {
                        background: rgba(16, 185, 129, 0.2);
                        border-color: rgba(52, 211, 153, 0.65);
                        color: #6ee7b7;
                        box-shadow: 0 0 14px rgba(16, 185, 129, 0.28);
                    }
                    .status-pill.onbreak {
                        background: rgba(245, 158, 11, 0.22);
                        border-color: rgba(251, 191, 36, 0.65);
                        color: #fde68a;
                    }
                    .auto-pill-badge {
                        padding: 4px 9px;
                        border-radius: 999px;
                        font-size: 10.5px;
                        font-weight: 800;
                        background: rgba(56, 189, 248, 0.14);
                        border: 1px solid rgba(56, 189, 248, 0.38);
                        color: #7dd3fc;
                        white-space: nowrap;
                        cursor: pointer;
                    }
                    .btn-top-cfg {
                        display: inline-flex;
                        align-items: center;
                        gap: 5px;
                        padding: 7px 11px;
                        border-radius: 10px;
                        background: rgba(30, 41, 59, 0.9);
                        border: 1px solid rgba(148, 163, 184, 0.35);
                        color: #e2e8f0;
                        font-size: 12px;
                        font-weight: 800;
                        white-space: nowrap;
                        cursor: pointer;
                    }
                    .btn-top-cfg:active {
                        transform: scale(0.97);
                    }
                    .btn-top-history {
                        display: inline-flex;
                        align-items: center;
                        gap: 7px;
                        padding: 7px 12px;
                        border-radius: 10px;
                        background: linear-gradient(135deg, rgba(14, 116, 144, 0.42) 0%, rgba(30, 58, 138, 0.55) 100%);
                        border: 1px solid rgba(56, 189, 248, 0.5);
                        color: #e0f2fe;
                        font-size: 12px;
                        font-weight: 800;
                        white-space: nowrap;
                        cursor: pointer;
                    }
                    .btn-top-history:active {
                        transform: scale(0.97);
                    }
                    .btn-top-history.back-mode {
                        background: linear-gradient(135deg, rgba(5, 150, 105, 0.38) 0%, rgba(15, 118, 110, 0.52) 100%);
                        border-color: rgba(110, 231, 183, 0.6);
                        color: #d1fae5;
                    }
                    .history-count-badge {
                        display: inline-flex;
                        align-items: center;
                        justify-content: center;
                        min-width: 20px;
                        height: 19px;
                        padding: 0 6px;
                        border-radius: 999px;
                        background: rgba(56, 189, 248, 0.25);
                        border: 1px solid rgba(125, 211, 252, 0.5);
                        color: #7dd3fc;
                        font-size: 11px;
                        font-weight: 900;
                    }
                    .btn-top-home {
                        text-decoration: none;
                        padding: 7px 12px;
                        border-radius: 10px;
                        background: rgba(30, 41, 59, 0.9);
                        border: 1px solid rgba(148, 163, 184, 0.32);
                        color: #e2e8f0;
                        font-size: 12px;
                        font-weight: 800;
                        white-space: nowrap;
                    }

                    /* SAYFA KAPSAYICILARI */
                    .page-wrap {
                        flex: 1;
                        min-height: 0;
                        width: 100%;
                        padding: 11px 12px;
                        display: flex;
                        flex-direction: column;
                        overflow: hidden;
                    }
                    .panel-full {
                        flex: 1;
                        min-height: 0;
                        width: 100%;
                        max-width: 1240px;
                        margin: 0 auto;
                        background: rgba(15, 23, 42, 0.78);
                        border: 1px solid rgba(148, 163, 184, 0.18);
                        border-radius: 18px;
                        padding: 12px 13px;
                        display: flex;
                        flex-direction: column;
                        gap: 10px;
                        overflow-y: auto;
                    }

                    /* EN ÜST KONTROL ÇUBUĞU (SÜRÜŞÜ BAŞLAT / MOLA / BİTİR) */
                    .controls-top-wrap {
                        display: flex;
                        flex-direction: column;
                        gap: 5px;
                        flex-shrink: 0;
                    }
                    .btn-start-big {
                        width: 100%;
                        padding: 14px 18px;
                        border-radius: 14px;
                        border: 1px solid rgba(110, 231, 183, 0.72);
                        background: linear-gradient(135deg, #059669 0%, #10b981 100%);
                        color: #ffffff;
                        font-size: 17px;
                        font-weight: 900;
                        letter-spacing: 0.5px;
                        cursor: pointer;
                        box-shadow: 0 6px 20px rgba(16, 185, 129, 0.32);
                    }
                    .btn-start-big:active {
                        transform: scale(0.988);
                    }
                    .active-btns-row {
                        display: grid;
                        grid-template-columns: 1fr 1.2fr auto;
                        gap: 8px;
                    }
                    .btn-ctrl {
                        padding: 13px 14px;
                        border-radius: 13px;
                        font-size: 14px;
                        font-weight: 900;
                        cursor: pointer;
                        color: #ffffff;
                        border: 1px solid rgba(255, 255, 255, 0.22);
                    }
                    .btn-ctrl:active {
                        transform: scale(0.985);
                    }
                    .btn-break {
                        background: linear-gradient(135deg, #d97706 0%, #f59e0b 100%);
                        border-color: rgba(253, 230, 138, 0.55);
                    }
                    .btn-resume {
                        background: linear-gradient(135deg, #0284c7 0%, #38bdf8 100%);
                        border-color: rgba(186, 230, 253, 0.6);
                    }
                    .btn-finish {
                        background: linear-gradient(135deg, #e11d48 0%, #f43f5e 100%);
                        border-color: rgba(254, 205, 211, 0.55);
                    }
                    .btn-cancel {
                        padding: 13px 13px;
                        background: rgba(30, 41, 59, 0.9);
                        border-color: rgba(148, 163, 184, 0.3);
                        color: #cbd5e1;
                        font-size: 12.5px;
                    }
                    .car-exit-banner {
                        display: flex;
                        flex-direction: column;
                        gap: 7px;
                        padding: 10px 12px;
                        margin-bottom: 4px;
                        border-radius: 13px;
                        background: rgba(245, 158, 11, 0.14);
                        border: 1px solid rgba(251, 191, 36, 0.48);
                        color: #fef3c7;
                        font-size: 12px;
                        line-height: 1.4;
                    }
                    .btn-extend-break {
                        width: 100%;
                        padding: 10px 12px;
                        border-radius: 10px;
                        border: 1px solid rgba(253, 230, 138, 0.65);
                        background: linear-gradient(135deg, #b45309 0%, #d97706 100%);
                        color: #ffffff;
                        font-size: 12.5px;
                        font-weight: 900;
                        cursor: pointer;
                    }
                    .hint-line {
                        font-size: 11px;
                        color: #94a3b8;
                        text-align: center;
                        line-height: 1.3;
                    }

                    /* CANLI KOKPİT & HIZ LİMİTİ ALARMI */
                    .cockpit-upper-grid {
                        display: grid;
                        grid-template-columns: 1fr 1.15fr;
                        gap: 10px;
                        flex-shrink: 0;
                    }
                    .cockpit-hero {
                        display: flex;
                        align-items: center;
                        justify-content: space-between;
                        gap: 12px;
                        padding: 12px 15px;
                        border-radius: 15px;
                        background: linear-gradient(135deg, rgba(8, 15, 30, 0.95) 0%, rgba(17, 29, 53, 0.9) 100%);
                        border: 1px solid rgba(56, 189, 248, 0.28);
                        min-height: 100px;
                        transition: background 0.2s, border-color 0.2s, box-shadow 0.2s;
                    }
                    @keyframes speedAlertPulse {
                        0%, 100% { box-shadow: 0 0 0 0 rgba(244, 63, 94, 0.55); border-color: #fb7185; }
                        50% { box-shadow: 0 0 24px 4px rgba(225, 29, 72, 0.72); border-color: #ffffff; }
                    }
                    .cockpit-hero.speed-exceeded {
                        background: linear-gradient(135deg, rgba(127, 17, 42, 0.94) 0%, rgba(69, 10, 24, 0.95) 100%);
                        border: 2px solid #fb7185;
                        animation: speedAlertPulse 0.95s infinite;
                    }
                    .speed-box {
                        display: flex;
                        align-items: baseline;
                        gap: 6px;
                    }
                    .speed-num {
                        font-size: 48px;
                        font-weight: 900;
                        line-height: 1;
                        color: #38bdf8;
                        text-shadow: 0 0 18px rgba(56, 189, 248, 0.35);
                    }
                    .cockpit-hero.speed-exceeded .speed-num {
                        color: #ffe4e6;
                        text-shadow: 0 0 20px rgba(255, 255, 255, 0.65);
                    }
                    .speed-unit {
                        font-size: 14px;
                        font-weight: 800;
                        color: #94a3b8;
                    }
                    .speed-limit-alert-tag {
                        display: inline-block;
                        margin-top: 4px;
                        padding: 2px 8px;
                        border-radius: 999px;
                        background: #e11d48;
                        color: #ffffff;
                        font-size: 10.5px;
                        font-weight: 900;
                    }
                    .route-live-info {
                        flex: 1;
                        min-width: 0;
                        display: flex;
                        flex-direction: column;
                        gap: 4px;
                        text-align: right;
                    }
                    .loc-row {
                        font-size: 13px;
                        font-weight: 700;
                        color: #e2e8f0;
                        white-space: nowrap;
                        overflow: hidden;
                        text-overflow: ellipsis;
                    }
                    .loc-sub {
                        font-size: 11px;
                        color: #94a3b8;
                        white-space: nowrap;
                        overflow: hidden;
                        text-overflow: ellipsis;
                    }
                    .live-canvas-box {
                        position: relative;
                        min-height: 100px;
                        height: 100%;
                        border-radius: 15px;
                        background: #080d1a;
                        border: 1px solid rgba(56, 189, 248, 0.22);
                        overflow: hidden;
                    }
                    .live-canvas-box canvas {
                        width: 100%;
                        height: 100%;
                        display: block;
                    }
                    .canvas-tag {
                        position: absolute;
                        top: 7px;
                        left: 10px;
                        font-size: 10.5px;
                        font-weight: 800;
                        color: #7dd3fc;
                        background: rgba(8, 13, 26, 0.8);
                        padding: 2px 7px;
                        border-radius: 6px;
                    }
                    .live-metrics-grid {
                        display: grid;
                        grid-template-columns: repeat(5, minmax(0, 1fr));
                        gap: 8px;
                        flex-shrink: 0;
                    }
                    .metric-card {
                        padding: 10px 11px;
                        border-radius: 13px;
                        background: rgba(9, 14, 26, 0.76);
                        border: 1px solid rgba(255, 255, 255, 0.08);
                        display: flex;
                        flex-direction: column;
                        gap: 3px;
                        min-width: 0;
                    }
                    .metric-card.clickable {
                        cursor: pointer;
                        border-color: rgba(45, 212, 191, 0.26);
                    }
                    .metric-card.clickable:active {
                        transform: scale(0.98);
                    }
                    .m-label {
                        font-size: 10.5px;
                        font-weight: 800;
                        color: #94a3b8;
                        letter-spacing: 0.2px;
                        white-space: nowrap;
                        overflow: hidden;
                        text-overflow: ellipsis;
                    }
                    .m-val {
                        font-size: 19.5px;
                        font-weight: 900;
                        color: #f8fafc;
                        white-space: nowrap;
                        overflow: hidden;
                        text-overflow: ellipsis;
                    }
                    .m-sub {
                        font-size: 10.5px;
                        color: #64748b;
                        white-space: nowrap;
                        overflow: hidden;
                        text-overflow: ellipsis;
                    }

                    /* TAM SAYFA KAYITLI SEYAHATLER, TARİH FİLTRESİ VE YEDEKLEME */
                    .section-hdr {
                        display: flex;
                        align-items: center;
                        justify-content: space-between;
                        flex-wrap: wrap;
                        gap: 8px;
                        flex-shrink: 0;
                    }
                    .section-title {
                        font-size: 15.5px;
                        font-weight: 900;
                        color: #e2e8f0;
                    }
                    .history-toolbar {
                        display: flex;
                        align-items: center;
                        justify-content: space-between;
                        flex-wrap: wrap;
                        gap: 8px;
                        flex-shrink: 0;
                    }
                    .filter-tabs {
                        display: inline-flex;
                        align-items: center;
                        gap: 5px;
                        background: rgba(8, 13, 25, 0.85);
                        padding: 4px;
                        border-radius: 11px;
                        border: 1px solid rgba(148, 163, 184, 0.2);
                    }
                    .filter-tab-btn {
                        padding: 6px 12px;
                        border-radius: 8px;
                        border: none;
                        background: transparent;
                        color: #94a3b8;
                        font-size: 11.5px;
                        font-weight: 800;
                        cursor: pointer;
                    }
                    .filter-tab-btn.active {
                        background: linear-gradient(135deg, #0284c7 0%, #2563eb 100%);
                        color: #ffffff;
                    }
                    .backup-btns {
                        display: flex;
                        align-items: center;
                        flex-wrap: wrap;
                        gap: 6px;
                    }
                    .summary-strip {
                        display: grid;
                        grid-template-columns: repeat(5, minmax(0, 1fr));
                        gap: 8px;
                        flex-shrink: 0;
                    }
                    .sum-box {
                        padding: 9px 10px;
                        border-radius: 13px;
                        background: rgba(8, 13, 25, 0.82);
                        border: 1px solid rgba(56, 189, 248, 0.2);
                        text-align: center;
                    }
                    .sum-val {
                        font-size: 16px;
                        font-weight: 900;
                        color: #38bdf8;
                        white-space: nowrap;
                        overflow: hidden;
                        text-overflow: ellipsis;
                    }
                    .sum-lbl {
                        font-size: 10px;
                        font-weight: 700;
                        color: #94a3b8;
                        margin-top: 2px;
                    }
                    .trips-list {
                        flex: 1;
                        min-height: 140px;
                        overflow-y: auto;
                        display: flex;
                        flex-direction: column;
                        gap: 9px;
                        padding-right: 2px;
                    }
                    .empty-box {
                        margin: auto;
                        text-align: center;
                        padding: 28px 18px;
                        color: #94a3b8;
                        font-size: 13px;
                        line-height: 1.55;
                    }
                    .trip-item {
                        padding: 12px 14px;
                        border-radius: 14px;
                        background: rgba(11, 17, 31, 0.9);
                        border: 1px solid rgba(148, 163, 184, 0.22);
                        display: flex;
                        flex-direction: column;
                        gap: 8px;
                        cursor: pointer;
                        transition: border-color 0.15s;
                    }
                    .trip-item:active {
                        border-color: #38bdf8;
                    }
                    .trip-top {
                        display: flex;
                        align-items: center;
                        justify-content: space-between;
                        gap: 8px;
                    }
                    .trip-date {
                        font-size: 11.5px;
                        font-weight: 800;
                        color: #7dd3fc;
                    }
                    .trip-km-badge {
                        padding: 3px 10px;
                        border-radius: 999px;
                        background: rgba(56, 189, 248, 0.16);
                        border: 1px solid rgba(56, 189, 248, 0.42);
                        color: #38bdf8;
                        font-size: 12.5px;
                        font-weight: 900;
                    }
                    .trip-bottom-row {
                        display: flex;
                        align-items: center;
                        justify-content: space-between;
                        flex-wrap: wrap;
                        gap: 8px;
                    }
                    .trip-route {
                        font-size: 14px;
                        font-weight: 800;
                        color: #f8fafc;
                        line-height: 1.32;
                    }
                    .trip-badges {
                        display: flex;
                        flex-wrap: wrap;
                        gap: 6px;
                        align-items: center;
                    }
                    .t-chip {
                        font-size: 11px;
                        font-weight: 700;
                        padding: 4px 9px;
                        border-radius: 7px;
                        background: rgba(30, 41, 59, 0.88);
                        color: #cbd5e1;
                    }
                    .trip-actions {
                        display: flex;
                        flex-wrap: wrap;
                        gap: 6px;
                    }
                    .mini-btn {
                        padding: 6px 10px;
                        border-radius: 8px;
                        border: 1px solid rgba(148, 163, 184, 0.3);
                        background: rgba(30, 41, 59, 0.9);
                        color: #e2e8f0;
                        font-size: 11.5px;
                        font-weight: 800;
                        cursor: pointer;
                    }
                    .mini-btn.share {
                        background: rgba(16, 185, 129, 0.18);
                        border-color: rgba(52, 211, 153, 0.45);
                        color: #6ee7b7;
                    }
                    .mini-btn.blue {
                        background: rgba(14, 165, 233, 0.18);
                        border-color: rgba(56, 189, 248, 0.45);
                        color: #7dd3fc;
                    }

                    /* MODALLAR (SEYAHAT DETAYI VE SÜRÜŞ AYARLARI) */
                    .modal-backdrop {
                        position: fixed;
                        inset: 0;
                        background: rgba(3, 7, 18, 0.86);
                        z-index: 90;
                        display: none;
                        align-items: center;
                        justify-content: center;
                        padding: 12px;
                    }
                    .modal-backdrop.open {
                        display: flex;
                    }
                    .modal-card {
                        width: 100%;
                        max-width: 840px;
                        max-height: 94vh;
                        background: #0e1628;
                        border: 1px solid rgba(56, 189, 248, 0.38);
                        border-radius: 20px;
                        padding: 15px;
                        display: flex;
                        flex-direction: column;
                        gap: 11px;
                        overflow-y: auto;
                        box-shadow: 0 18px 50px rgba(0, 0, 0, 0.75);
                    }
                    .modal-hdr {
                        display: flex;
                        align-items: center;
                        justify-content: space-between;
                        gap: 10px;
                    }
                    .modal-map-wrap {
                        position: relative;
                        height: 200px;
                        border-radius: 14px;
                        background: #070c18;
                        border: 1px solid rgba(56, 189, 248, 0.26);
                        overflow: hidden;
                        flex-shrink: 0;
                    }
                    #detailRouteCanvas, #detailLeafletMap {
                        width: 100%;
                        height: 100%;
                    }
                    #detailLeafletMap {
                        display: none;
                    }
                    .map-mode-switch {
                        position: absolute;
                        top: 8px;
                        right: 8px;
                        z-index: 500;
                        display: flex;
                        gap: 5px;
                    }
                    .detail-grid-6 {
                        display: grid;
                        grid-template-columns: repeat(3, minmax(0, 1fr));
                        gap: 8px;
                    }
                    .note-row {
                        display: flex;
                        gap: 7px;
                        align-items: center;
                    }
                    .note-inp {
                        flex: 1;
                        padding: 9px 12px;
                        border-radius: 10px;
                        border: 1px solid rgba(148, 163, 184, 0.32);
                        background: #090e1a;
                        color: #ffffff;
                        font-size: 13px;
                        font-weight: 700;
                        outline: none;
                    }
                    .share-bar {
                        display: flex;
                        flex-wrap: wrap;
                        gap: 8px;
                    }
                    .btn-share-card {
                        flex: 1.2;
                        min-width: 165px;
                        padding: 11px 13px;
                        border-radius: 12px;
                        border: 1px solid rgba(110, 231, 183, 0.6);
                        background: linear-gradient(135deg, #059669 0%, #0d9488 100%);
                        color: #ffffff;
                        font-size: 12.5px;
                        font-weight: 900;
                        cursor: pointer;
                    }
                    .btn-share-txt {
                        flex: 1;
                        min-width: 145px;
                        padding: 11px 13px;
                        border-radius: 12px;
                        border: 1px solid rgba(125, 211, 252, 0.5);
                        background: linear-gradient(135deg, #0284c7 0%, #2563eb 100%);
                        color: #ffffff;
                        font-size: 12.5px;
                        font-weight: 900;
                        cursor: pointer;
                    }

                    /* SÜRÜŞ VE ARAÇ AYARLARI FORM BİLEŞENLERİ */
                    .cfg-group {
                        padding: 11px 13px;
                        border-radius: 14px;
                        background: rgba(8, 13, 25, 0.82);
                        border: 1px solid rgba(148, 163, 184, 0.18);
                        display: flex;
                        flex-direction: column;
                        gap: 9px;
                    }
                    .cfg-group-title {
                        font-size: 13px;
                        font-weight: 900;
                        color: #7dd3fc;
                    }
                    .cfg-toggle-row {
                        display: flex;
                        align-items: center;
                        justify-content: space-between;
                        gap: 10px;
                        padding: 7px 10px;
                        border-radius: 10px;
                        background: rgba(15, 23, 42, 0.72);
                        border: 1px solid rgba(255, 255, 255, 0.06);
                        cursor: pointer;
                    }
                    .cfg-toggle-lbl {
                        font-size: 12.5px;
                        font-weight: 700;
                        color: #e2e8f0;
                    }
                    .cfg-toggle-sub {
                        font-size: 10.5px;
                        color: #94a3b8;
                        margin-top: 2px;
                    }
                    .switch-pill {
                        padding: 5px 12px;
                        border-radius: 999px;
                        font-size: 11px;
                        font-weight: 900;
                        background: rgba(51, 65, 85, 0.9);
                        color: #94a3b8;
                        border: 1px solid rgba(148, 163, 184, 0.3);
                        white-space: nowrap;
                    }
                    .switch-pill.on {
                        background: rgba(16, 185, 129, 0.25);
                        border-color: rgba(52, 211, 153, 0.68);
                        color: #6ee7b7;
                    }
                    .cfg-chips-row {
                        display: flex;
                        flex-wrap: wrap;
                        gap: 6px;
                    }
                    .cfg-chip {
                        padding: 7px 11px;
                        border-radius: 9px;
                        background: rgba(30, 41, 59, 0.88);
                        border: 1px solid rgba(148, 163, 184, 0.28);
                        color: #cbd5e1;
                        font-size: 12px;
                        font-weight: 800;
                        cursor: pointer;
                    }
                    .cfg-chip.active {
                        background: linear-gradient(135deg, #0284c7 0%, #2563eb 100%);
                        border-color: #7dd3fc;
                        color: #ffffff;
                    }
                    .cfg-inputs-grid {
                        display: grid;
                        grid-template-columns: 1fr 1fr auto;
                        gap: 8px;
                        align-items: end;
                    }
                    .cfg-field-lbl {
                        font-size: 11px;
                        font-weight: 800;
                        color: #94a3b8;
                        margin-bottom: 4px;
                    }
                    .hidden {
                        display: none !important;
                    }

                    @media (max-width: 900px) {
                        .live-metrics-grid {
                            grid-template-columns: repeat(3, minmax(0, 1fr));
                        }
                        .summary-strip {
                            grid-template-columns: repeat(3, minmax(0, 1fr));
                        }
                    }
                    @media (max-width: 780px) {
                        html, body {
                            overflow-y: auto;
                        }
                        .shell {
                            height: auto;
                            min-height: 100%;
                        }
                        .page-wrap, .panel-full {
                            overflow: visible;
                        }
                        .cockpit-upper-grid {
                            grid-template-columns: 1fr;
                        }
                        .live-canvas-box {
                            height: 124px;
                        }
                        .live-metrics-grid {
                            grid-template-columns: repeat(2, minmax(0, 1fr));
                        }
                    }
                    @media (max-width: 600px) {
                        .topbar {
                            height: auto;
                            min-height: 52px;
                            padding: 8px 10px;
                            flex-wrap: wrap;
                        }
                        .detail-grid-6, .summary-strip {
                            grid-template-columns: repeat(2, minmax(0, 1fr));
                        }
                        .cfg-inputs-grid {
                            grid-template-columns: 1fr;
                        }
                        .active-btns-row {
                            grid-template-columns: 1fr 1fr;
                        }
                        #btnCancelTrip {
                            grid-column: 1 / -1;
                        }
                    }
                </style>
            </head>
            <body>
                <div class="shell">
                    <div class="topbar">
                        <div class="top-left">
                            <span id="topBarIcon" style="font-size:20px;">🧭</span>
                            <div id="topBarTitle" class="top-title">Sürüş Takibi</div>
                            <span id="topStatusPill" class="status-pill">⚪ Hazır</span>
                            <span id="topAutoSummaryBadge" class="auto-pill-badge hidden" onclick="openTripSettingsModal()"></span>
                        </div>
                        <div class="top-right">
                            <button type="button" class="btn-top-cfg" onclick="openTripSettingsModal()">
                                ⚙️ Sürüş Ayarları
                            </button>
                            <button id="btnToggleHistoryPage" type="button" class="btn-top-history" onclick="toggleHistoryFullPage()">
                                <span id="btnToggleHistoryLabel">📊 Kayıtlı Seyahatler</span>
                                <span id="topHistoryCountBadge" class="history-count-badge">0</span>
                            </button>
                            <a class="btn-top-home" href="senseys://home">🏠 Ana Ekran</a>
                        </div>
                    </div>

                    <!-- SAYFA 1: TAM GENİŞLİK CANLI SÜRÜŞ KOKPİTİ (SÜRÜŞ BAŞLAT EN ÜSTTE) -->
                    <div id="cockpitPageView" class="page-wrap">
                        <div class="panel-full">
                            <!-- 1) EN ÜSTTE SÜRÜŞÜ BAŞLAT & AKTİF SÜRÜŞ KONTROLLERİ -->
                            <div class="controls-top-wrap">
                                <div id="idleControlsBox">
                                    <button type="button" class="btn-start-big" onclick="onStartTripClick()">
                                        ▶️ SÜRÜŞÜ BAŞLAT
                                    </button>
                                    <div class="hint-line" style="margin-top:5px;">
                                        Arka planda kesintisiz kaydeder • 3 dk+ duraklama oto-mola • Araçtan inince (AA kopunca) mola &amp; 30 dk oto-kayıt • Sesli asistanla da kontrol edilebilir.
                                    </div>
                                </div>

                                <div id="activeControlsBox" class="hidden">
                                    <div id="carExitBannerBox" class="car-exit-banner hidden">
                                        <div id="carExitBannerText">🚗 Araç bağlantısı kesildi — yürüyüş mesafesi kilitli.</div>
                                        <button id="btnExtendCarExitBreak" type="button" class="btn-extend-break" onclick="onExtendCarExitBreakClick()">
                                            ☕ Uzun Moladayım (30 dk Oto-Kaydı Durdur, Araca Dönene Kadar Bekle)
                                        </button>
                                    </div>
                                    <div class="active-btns-row">
                                        <button id="btnToggleBreak" type="button" class="btn-ctrl btn-break" onclick="onToggleBreakClick()">
                                            ☕ MOLA VER
                                        </button>
                                        <button type="button" class="btn-ctrl btn-finish" onclick="onFinishTripClick()">
                                            ⏹ SÜRÜŞÜ BİTİR &amp; KAYDET
                                        </button>
                                        <button id="btnCancelTrip" type="button" class="btn-ctrl btn-cancel" onclick="onCancelTripClick()" title="Kaydetmeden İptal Et">
                                            🗑️ İptal
                                        </button>
                                    </div>
                                </div>
                            </div>

                            <!-- 2) ANLIK GPS HIZI + HIZ LİMİTİ ALARMI + CANLI GÜZERGAH İZİ -->
                            <div class="cockpit-upper-grid">
                                <div id="cockpitHeroBox" class="cockpit-hero">
                                    <div>
                                        <div id="liveSpeedHdr" style="font-size:10.5px; font-weight:800; color:#7dd3fc; margin-bottom:2px;">ANLIK GPS HIZI</div>
                                        <div class="speed-box">
                                            <span id="liveSpeedVal" class="speed-num">0</span>
                                            <span class="speed-unit">km/s</span>
                                        </div>
                                        <span id="speedLimitExceededTag" class="speed-limit-alert-tag hidden">⚠️ HIZ LİMİTİ AŞILDI!</span>
                                    </div>
                                    <div class="route-live-info">
                                        <div id="liveCurrentLoc" class="loc-row">📡 Sürüş başlatılmaya hazır</div>
                                        <div id="liveStartLoc" class="loc-sub">Başlat butonuna bastığınızda rota kaydedilir</div>
                                        <div id="liveGpsBadge" class="loc-sub" style="color:#38bdf8;">GPS Hassas Ölçüm Modu</div>
                                    </div>
                                </div>

                                <div class="live-canvas-box">
                                    <span class="canvas-tag">🗺️ Canlı Güzergah &amp; Hız İzi</span>
                                    <canvas id="liveRouteCanvas"></canvas>
                                </div>
                            </div>

                            <!-- 3) YAN YANA 5 ANA SÜRÜŞ VE TÜKETİM METRİĞİ -->
                            <div class="live-metrics-grid">
                                <div class="metric-card">
                                    <div class="m-label">🛣️ YAPILAN YOL</div>
                                    <div id="liveKmVal" class="m-val" style="color:#38bdf8;">0,00 km</div>
                                    <div id="liveElapsedSub" class="m-sub">Toplam süre: 00:00:00</div>
                                </div>
                                <div class="metric-card">
                                    <div class="m-label">⏱️ NET SÜRÜŞ SÜRESİ</div>
                                    <div id="liveNetTimeVal" class="m-val" style="color:#4ade80;">00:00:00</div>
                                    <div id="liveNetDriveSub" class="m-sub">Molalar hariç direksiyon</div>
                                </div>
                                <div class="metric-card">
                                    <div class="m-label">☕ MOLA SÜRESİ</div>
                                    <div id="liveBreakVal" class="m-val" style="color:#fbbf24;">00:00:00</div>
                                    <div id="liveBreakSub" class="m-sub">0 mola (3 dk+ oto algılar)</div>
                                </div>
                                <div class="metric-card">
                                    <div class="m-label">🚀 MAKS / 📊 ORT. HIZ</div>
                                    <div id="liveMaxAvgVal" class="m-val" style="color:#fb7185;">0 / 0 <span style="font-size:12px; color:#94a3b8;">km/s</span></div>
                                    <div id="liveSpeedLimitSub" class="m-sub">En yüksek / Net ortalama</div>
                                </div>
                                <div class="metric-card clickable" onclick="openTripSettingsModal()" title="Tüketim ve Birim Fiyat Ayarla">
                                    <div id="liveEnergyLabel" class="m-label">⛽ YAKIT &amp; MALİYET</div>
                                    <div id="liveEnergyVal" class="m-val" style="color:#2dd4bf;">⚙️ Ayarla</div>
                                    <div id="liveEnergySub" class="m-sub">Tüketim hesabı için dokun</div>
                                </div>
                            </div>
                        </div>
                    </div>

                    <!-- SAYFA 2: TAM SAYFA KAYITLI SEYAHATLER, TARİH FİLTRESİ VE YEDEKLEME -->
                    <div id="historyPageView" class="page-wrap hidden">
                        <div class="panel-full">
                            <div class="section-hdr">
                                <div style="display:flex; align-items:center; gap:10px; flex-wrap:wrap;">
                                    <div class="section-title">📊 Kayıtlı Seyahatler &amp; Genel Analiz</div>
                                    <span style="font-size:11px; color:#6ee7b7; font-weight:700; background:rgba(16,185,129,0.14); border:1px solid rgba(52,211,153,0.35); padding:3px 9px; border-radius:999px;">💾 Kalıcı Hafıza</span>
                                </div>
                                <button type="button" class="mini-btn share" style="padding:8px 14px; font-size:12.5px;" onclick="closeHistoryFullPage()">
                                    ⬅️ Sürüş Ekranına Dön
                                </button>
                            </div>

                            <div class="history-toolbar">
                                <div class="filter-tabs">
                                    <button id="fltAll" type="button" class="filter-tab-btn active" onclick="setHistoryPeriodFilter('all')">📅 Tüm Zamanlar</button>
                                    <button id="fltMonth" type="button" class="filter-tab-btn" onclick="setHistoryPeriodFilter('month')">📆 Bu Ay</button>
                                    <button id="fltWeek" type="button" class="filter-tab-btn" onclick="setHistoryPeriodFilter('week')">🗓️ Son 7 Gün</button>
                                </div>
                                <div class="backup-btns">
                                    <button type="button" class="mini-btn blue" onclick="onExportBackupJson()">📤 Yedekle (JSON)</button>
                                    <button type="button" class="mini-btn" onclick="onImportBackupJson()">📥 Yedekten Yükle</button>
                                    <button type="button" class="mini-btn share" onclick="onExportTripsCsv()">📊 Excel (CSV) Aktar</button>
                                </div>
                            </div>

                            <div class="summary-strip">
                                <div class="sum-box">
                                    <div id="sumTripsCount" class="sum-val">0</div>
                                    <div class="sum-lbl">Seyahat</div>
                                </div>
                                <div class="sum-box">
                                    <div id="sumTotalKm" class="sum-val">0 km</div>
                                    <div class="sum-lbl">Toplam Yol</div>
                                </div>
                                <div class="sum-box">
                                    <div id="sumTotalDrive" class="sum-val">0 dk</div>
                                    <div class="sum-lbl">Direksiyon</div>
                                </div>
                                <div class="sum-box">
                                    <div id="sumMaxSpeed" class="sum-val">0 km/s</div>
                                    <div class="sum-lbl">Rekor Hız</div>
                                </div>
                                <div class="sum-box" style="cursor:pointer;" onclick="openTripSettingsModal()">
                                    <div id="sumTotalCost" class="sum-val" style="color:#2dd4bf;">—</div>
                                    <div id="sumTotalCostLbl" class="sum-lbl">Tahmini Tüketim</div>
                                </div>
                            </div>

                            <div id="tripsHistoryList" class="trips-list"></div>
                        </div>
                    </div>
                </div>

                <!-- DETAYLI SEYAHAT ANALİZİ, ROTA HARİTASI VE GPX/KART PAYLAŞIM MODALI -->
                <div id="tripDetailModal" class="modal-backdrop" onclick="onModalBackdropClick(event)">
                    <div class="modal-card">
                        <div class="modal-hdr">
                            <div>
                                <div id="mdlDateText" style="font-size:11.5px; font-weight:800; color:#38bdf8;">SEYAHAT RAPORU</div>
                                <div id="mdlRouteTitle" style="font-size:16px; font-weight:900; color:#ffffff; margin-top:2px;">Kalkış ➔ Varış</div>
                            </div>
                            <button type="button" class="mini-btn" style="padding:8px 13px;" onclick="closeTripModal()">✕ Kapat</button>
                        </div>

                        <div class="modal-map-wrap">
                            <div class="map-mode-switch">
                                <button id="btnModeVector" type="button" class="mini-btn share" onclick="switchDetailMapMode('vector')">✨ Hız Çizgisi</button>
                                <button id="btnModeOsm" type="button" class="mini-btn" onclick="switchDetailMapMode('osm')">🗺️ Harita</button>
                            </div>
                            <canvas id="detailRouteCanvas"></canvas>
                            <div id="detailLeafletMap"></div>
                        </div>

                        <div id="mdlWaypointsBox" style="font-size:12px; color:#cbd5e1; background:rgba(9,14,26,0.75); padding:9px 12px; border-radius:11px; border:1px solid rgba(255,255,255,0.07); line-height:1.45;"></div>

                        <div class="detail-grid-6">
                            <div class="metric-card">
                                <div class="m-label">🛣️ YAPILAN YOL</div>
                                <div id="mdlKm" class="m-val" style="color:#38bdf8; font-size:18px;">0 km</div>
                                <div id="mdlTotalTimeSub" class="m-sub">Toplam: 0 dk</div>
                            </div>
                            <div class="metric-card">
                                <div class="m-label">⏱️ NET SÜRÜŞ</div>
                                <div id="mdlNetTime" class="m-val" style="color:#4ade80; font-size:18px;">0 dk</div>
                            </div>
                            <div class="metric-card">
                                <div class="m-label">☕ MOLA SÜRESİ</div>
                                <div id="mdlBreakTime" class="m-val" style="color:#fbbf24; font-size:18px;">Mola Yok</div>
                            </div>
                            <div class="metric-card">
                                <div class="m-label">🚀 EN YÜKSEK HIZ</div>
                                <div id="mdlMaxSpeed" class="m-val" style="color:#fb7185; font-size:18px;">0 km/s</div>
                            </div>
                            <div class="metric-card">
                                <div class="m-label">📊 ORTALAMA HIZ</div>
                                <div id="mdlAvgSpeed" class="m-val" style="color:#a78bfa; font-size:18px;">0 km/s</div>
                            </div>
                            <div class="metric-card">
                                <div id="mdlEnergyTitle" class="m-label">⛽ YAKIT &amp; MALİYET</div>
                                <div id="mdlEnergyVal" class="m-val" style="color:#2dd4bf; font-size:18px;">—</div>
                                <div id="mdlEnergySub" class="m-sub"></div>
                            </div>
                        </div>

                        <div id="mdlBreaksListBox" class="hidden" style="font-size:12px; color:#fde68a; background:rgba(245,158,11,0.1); padding:9px 12px; border-radius:11px; border:1px solid rgba(245,158,11,0.28); line-height:1.5;"></div>

                        <div class="note-row">
                            <input id="mdlNoteInput" type="text" class="note-inp" maxlength="90" placeholder="Seyahat notu ekle (Örn: İzmir Hafta Sonu Yolculuğu)..." />
                            <button type="button" class="mini-btn" data-keep-kb="1" onclick="openInputCarKeyboard(event, 'mdlNoteInput')" title="Araç Klavyesi">⌨️</button>
                            <button type="button" class="mini-btn share" onclick="saveTripNoteNow()">💾 Notu Kaydet</button>
                        </div>

                        <div class="share-bar">
                            <button type="button" class="btn-share-card" onclick="shareActiveModalCard()">
                                🖼️ Görsel Kart (PNG)
                            </button>
                            <button type="button" class="btn-share-txt" onclick="shareActiveModalText()">
                                📝 Yazılı Rapor
                            </button>
                            <button type="button" class="mini-btn blue" style="padding:11px 13px;" onclick="exportActiveModalGpx()">
                                🗺️ GPX Rota Aktar
                            </button>
                            <button type="button" class="mini-btn" style="padding:11px 13px;" onclick="copyActiveModalText()">
                                📋 Kopyala
                            </button>
                            <button id="btnDeleteModalTrip" type="button" class="mini-btn" style="padding:11px 13px; color:#fda4af; border-color:rgba(251,113,133,0.35);" onclick="deleteActiveModalTrip()">
                                🗑️ Sil
                            </button>
                        </div>
                    </div>
                </div>

                <!-- SÜRÜŞ OTOMASYONU, YAKIT/ELEKTRİK VE HIZ LİMİTİ AYARLARI MODALI -->
                <div id="tripSettingsModal" class="modal-backdrop" onclick="onSettingsBackdropClick(event)">
                    <div class="modal-card" style="max-width:740px;">
                        <div class="modal-hdr">
                            <div>
                                <div style="font-size:11.5px; font-weight:800; color:#38bdf8;">OTOMASYON • TÜKETİM • UYARILAR</div>
                                <div style="font-size:16px; font-weight:900; color:#ffffff; margin-top:2px;">⚙️ Sürüş &amp; Araç Ayarları</div>
                            </div>
                            <button type="button" class="mini-btn" style="padding:8px 13px;" onclick="closeTripSettingsModal()">✕ Kapat</button>
                        </div>

                        <!-- 1) OTOMATİK SÜRÜŞ BAŞLATMA -->
                        <div class="cfg-group">
                            <div class="cfg-group-title">🚗 Otomatik Sürüş Başlatma</div>
                            <div class="cfg-toggle-row" onclick="toggleDraftCfg('autoStartOnCarConnect')">
                                <div>
                                    <div class="cfg-toggle-lbl">Android Auto / Araç Bluetooth Bağlanınca Oto-Başlat</div>
                                    <div class="cfg-toggle-sub">Araca bindiğinizde Başlat butonuna basmayı unutsanız bile kaydı başlatır.</div>
                                </div>
                                <span id="swAutoCar" class="switch-pill">KAPALI</span>
                            </div>
                            <div class="cfg-toggle-row" onclick="toggleDraftCfg('autoStartOnSpeed15')">
                                <div>
                                    <div class="cfg-toggle-lbl">15 km/s Hız Algılanınca Otomatik Başlat</div>
                                    <div class="cfg-toggle-sub">Uygulama açıkken araç hareket ettiğinde otomatik sürüş kaydı başlatır.</div>
                                </div>
                                <span id="swAutoSpeed" class="switch-pill">KAPALI</span>
                            </div>
                        </div>

                        <!-- 2) YAKIT / ELEKTRİK TÜKETİMİ VE TAHMİNİ MALİYET -->
                        <div class="cfg-group">
                            <div class="cfg-group-title">⛽ Yakıt / ⚡ Elektrik Tüketimi &amp; Maliyet Hesabı</div>
                            <div class="cfg-chips-row">
                                <button id="btnEnergyFuel" type="button" class="cfg-chip active" onclick="setDraftEnergyType('fuel')">⛽ Akaryakıt (L / 100 km)</button>
                                <button id="btnEnergyEv" type="button" class="cfg-chip" onclick="setDraftEnergyType('ev')">⚡ Elektrikli (kWh / 100 km)</button>
                            </div>
                            <div class="cfg-inputs-grid">
                                <div>
                                    <div id="lblConsRate" class="cfg-field-lbl">Ortalama Tüketim (L / 100 km)</div>
                                    <input id="inpConsRate" type="text" inputmode="decimal" class="note-inp" style="width:100%;" placeholder="Örn: 6.5 (0 = Kapalı)" />
                                </div>
                                <div>
                                    <div id="lblUnitPrice" class="cfg-field-lbl">Birim Fiyat (₺ / Litre)</div>
                                    <input id="inpUnitPrice" type="text" inputmode="decimal" class="note-inp" style="width:100%;" placeholder="Örn: 44.5" />
                                </div>
                                <button type="button" class="mini-btn" style="padding:10px 12px;" data-keep-kb="1" onclick="openInputCarKeyboard(event, 'inpConsRate')" title="Araç Klavyesi">⌨️ Klavye</button>
                            </div>
                        </div>

                        <!-- 3) HIZ LİMİTİ UYARI EŞİĞİ -->
                        <div class="cfg-group">
                            <div class="cfg-group-title">🚨 Hız Limiti Uyarı Eşiği</div>
                            <div id="speedPresetsRow" class="cfg-chips-row"></div>
                            <div class="cfg-toggle-row" onclick="toggleDraftCfg('speedAlertSound')">
                                <div>
                                    <div class="cfg-toggle-lbl">Hız Eşiği Aşıldığında Kısa İkaz Sesi Çal</div>
                                    <div class="cfg-toggle-sub">Hız göstergesi kırmızı yanıp söner ve uyarı tonu verir.</div>
                                </div>
                                <span id="swSpeedSound" class="switch-pill on">AÇIK</span>
                            </div>
                        </div>

                        <!-- 4) YORGUNLUK & SESLİ MOLA HATIRLATICISI -->
                        <div class="cfg-group">
                            <div class="cfg-group-title">☕ Yorgunluk &amp; Sesli Asistan Bildirimi</div>
                            <div class="cfg-toggle-row" onclick="toggleDraftCfg('fatigueVoiceReminder')">
                                <div>
                                    <div class="cfg-toggle-lbl">2 Saat Kesintisiz Sürüşte Sesli "Mola Zamanı" Uyarısı</div>
                                    <div class="cfg-toggle-sub">Ayrıca sesli asistana "Sürüş başlat", "Mola ver", "Sürüşü bitir", "Kaç km oldu?" diyebilirsiniz.</div>
                                </div>
                                <span id="swFatigueVoice" class="switch-pill on">AÇIK</span>
                            </div>
                        </div>

                        <div style="display:flex; justify-content:flex-end; gap:8px;">
                            <button type="button" class="mini-btn" style="padding:11px 16px;" onclick="closeTripSettingsModal()">İptal</button>
                            <button type="button" class="btn-share-card" style="flex:0 1 240px;" onclick="saveTripSettingsNow()">💾 Ayarları Kaydet</button>
                        </div>
                    </div>
                </div>

                <script>
                    var dashState = $safeInitialJson;
                    var isHistoryPageOpen = false;
                    var historyPeriodFilter = 'all';
                    var selectedTripId = null;
                    var detailMapMode = 'vector';
                    var leafletMap = null;
                    var leafletLayerGroup = null;
                    var cancelArmedUntil = 0;
                    var deleteArmedUntil = 0;
                    var draftCfg = null;
                    var SPEED_PRESETS = [0, 50, 82, 90, 110, 120, 132, 140];

                    function esc(s) {
                        return String(s == null ? '' : s)
                            .replace(/&/g, '&amp;')
                            .replace(/</g, '&lt;')
                            .replace(/>/g, '&gt;')
                            .replace(/"/g, '&quot;');
                    }

                    function fmtKmJs(km) {
                        var v = Number(km || 0);
                        return (v < 10 ? v.toFixed(2) : v.toFixed(1)).replace('.', ',');
                    }

                    function fmtDurShortJs(ms) {
                        var sec = Math.max(0, Math.floor((ms || 0) / 1000));
                        var h = Math.floor(sec / 3600);
                        var m = Math.floor((sec % 3600) / 60);
                        var s = sec % 60;
                        if (h > 0 && m > 0) return h + ' sa ' + m + ' dk';
                        if (h > 0) return h + ' sa';
                        if (m > 0) return m + ' dk';
                        return s + ' sn';
                    }

                    function setHistoryFullPageVisible(open, syncHistoryState) {
                        isHistoryPageOpen = !!open;
                        var cockpitEl = document.getElementById('cockpitPageView');
                        var historyEl = document.getElementById('historyPageView');
                        var topIcon = document.getElementById('topBarIcon');
                        var topTitle = document.getElementById('topBarTitle');
                        var toggleBtn = document.getElementById('btnToggleHistoryPage');
                        var toggleLbl = document.getElementById('btnToggleHistoryLabel');
                        var countBadge = document.getElementById('topHistoryCountBadge');

                        if (cockpitEl) cockpitEl.classList.toggle('hidden', isHistoryPageOpen);
                        if (historyEl) historyEl.classList.toggle('hidden', !isHistoryPageOpen);

                        if (isHistoryPageOpen) {
                            if (topIcon) topIcon.textContent = '📊';
                            if (topTitle) topTitle.textContent = 'Kayıtlı Seyahatler';
                            if (toggleBtn) toggleBtn.classList.add('back-mode');
                            if (toggleLbl) toggleLbl.textContent = '⬅️ Sürüş Ekranına Dön';
                            if (countBadge) countBadge.classList.add('hidden');
                            if (syncHistoryState && window.location.hash !== '#history') {
                                try {
                                    window.history.pushState({ page: 'history' }, '', '#history');
                                } catch (e) {}
                            }
                        } else {
                            if (topIcon) topIcon.textContent = '🧭';
                            if (topTitle) topTitle.textContent = 'Sürüş Takibi';
                            if (toggleBtn) toggleBtn.classList.remove('back-mode');
                            if (toggleLbl) toggleLbl.textContent = '📊 Kayıtlı Seyahatler';
                            if (countBadge) countBadge.classList.remove('hidden');
                            setTimeout(function() {
                                if (dashState && dashState.active && dashState.active.isRecording) {
                                    drawPolylineOnCanvas('liveRouteCanvas', dashState.active.routePoints || [], []);
                                } else {
                                    drawPolylineOnCanvas('liveRouteCanvas', [], []);
                                }
                            }, 35);
                        }
                    }

                    function toggleHistoryFullPage() {
                        if (isHistoryPageOpen) {
                            closeHistoryFullPage();
                        } else {
                            setHistoryFullPageVisible(true, true);
                        }
                    }

                    function closeHistoryFullPage() {
                        if (window.location.hash === '#history') {
                            try {
                                window.history.back();
                                return;
                            } catch (e) {}
                        }
                        setHistoryFullPageVisible(false, false);
                    }

                    window.addEventListener('popstate', function() {
                        var wantHistory = (window.location.hash === '#history');
                        setHistoryFullPageVisible(wantHistory, false);
                    });

                    function applyFullDashboard(raw) {
                        if (!raw) return;
                        try {
                            dashState = typeof raw === 'string' ? JSON.parse(raw) : raw;
                        } catch (e) {
                            return;
                        }
                        renderTopConfigSummary();
                        renderActiveCockpit(dashState.active || { isRecording: false });
                        renderHistoryAndStats();
                        if (dashState.justFinishedTripId) {
                            openTripDetail(dashState.justFinishedTripId);
                        } else if (selectedTripId) {
                            refreshOpenModalIfMatches();
                        }
                    }

                    function renderTopConfigSummary() {
                        var cfg = (dashState && dashState.config) || {};
                        var badge = document.getElementById('topAutoSummaryBadge');
                        if (!badge) return;
                        var tags = [];
                        if (cfg.autoStartOnCarConnect || cfg.autoStartOnSpeed15) {
                            tags.push('🚗 Oto-Başlat');
                        }
                        if (cfg.speedLimitKmh && cfg.speedLimitKmh > 0) {
                            tags.push('🚨 Limit: ' + cfg.speedLimitKmh);
                        }
                        if (tags.length > 0) {
                            badge.textContent = tags.join(' • ');
                            badge.classList.remove('hidden');
                        } else {
                            badge.classList.add('hidden');
                        }
                    }

                    function renderActiveCockpit(act) {
                        var cfg = (dashState && dashState.config) || {};
                        var isRec = !!(act && act.isRecording);
                        var onBrk = !!(isRec && act.isOnBreak);
                        var isCarWait = !!(isRec && act.isCarExitWait);
                        var isCarExtended = !!(isCarWait && act.isCarExitExtended);
                        var limitKmh = (act && act.speedLimitKmh != null) ? act.speedLimitKmh : (cfg.speedLimitKmh || 0);
                        var isOverLimit = !!(isRec && !onBrk && act.isSpeedLimitExceeded);

                        var pill = document.getElementById('topStatusPill');
                        if (pill) {
                            if (!isRec) {
                                pill.className = 'status-pill';
                                pill.textContent = '⚪ Hazır';
                            } else if (isCarExtended) {
                                pill.className = 'status-pill onbreak';
                                pill.textContent = '🚗 Uzun Molada • Araca Dönüş Bekleniyor';
                            } else if (isCarWait) {
                                var remS = act.carExitRemainingSec || 0;
                                var rm = Math.floor(remS / 60);
                                var rs = remS % 60;
                                var cd = (rm < 10 ? '0' : '') + rm + ':' + (rs < 10 ? '0' : '') + rs;
                                pill.className = 'status-pill onbreak';
                                pill.textContent = '🚗 Araçtan İnildi • Oto-Kayıt: ' + cd;
                            } else if (onBrk) {
                                pill.className = 'status-pill onbreak';
                                pill.textContent = act.isManualBreak ? '☕ Manuel Molada' : '☕ Otomatik Molada';
                            } else {
                                pill.className = 'status-pill driving';
                                pill.textContent = '🟢 Sürüş Kaydediliyor';
                            }
                        }

                        var heroBox = document.getElementById('cockpitHeroBox');
                        var limitTag = document.getElementById('speedLimitExceededTag');
                        if (heroBox) heroBox.classList.toggle('speed-exceeded', isOverLimit);
                        if (limitTag) {
                            limitTag.classList.toggle('hidden', !isOverLimit);
                            if (isOverLimit) {
                                limitTag.textContent = '⚠️ HIZ LİMİTİ AŞILDI (' + limitKmh + ' km/s)!';
                            }
                        }

                        document.getElementById('idleControlsBox').classList.toggle('hidden', isRec);
                        document.getElementById('activeControlsBox').classList.toggle('hidden', !isRec);

                        var eLabel = document.getElementById('liveEnergyLabel');
                        var eVal = document.getElementById('liveEnergyVal');
                        var eSub = document.getElementById('liveEnergySub');
                        var isEv = (cfg.energyType === 'ev');
                        if (eLabel) eLabel.textContent = isEv ? '⚡ ENERJİ & MALİYET' : '⛽ YAKIT & MALİYET';

                        var spdLimitSub = document.getElementById('liveSpeedLimitSub');
                        if (spdLimitSub) {
                            spdLimitSub.textContent = (limitKmh > 0)
                                ? ('Uyarı eşiği: ' + limitKmh + ' km/s')
                                : 'En yüksek / Net ortalama';
                        }

                        if (!isRec) {
                            document.getElementById('liveSpeedVal').textContent = '0';
                            document.getElementById('liveCurrentLoc').textContent = '📡 Sürüş başlatılmaya hazır';
                            document.getElementById('liveStartLoc').textContent = 'Başlat butonuna bastığınızda rota kaydedilir';
                            document.getElementById('liveGpsBadge').textContent = 'GPS Hassas Ölçüm Modu';
                            document.getElementById('liveKmVal').textContent = '0,00 km';
                            document.getElementById('liveElapsedSub').textContent = 'Toplam süre: 00:00:00';
                            document.getElementById('liveNetTimeVal').textContent = '00:00:00';
                            document.getElementById('liveNetDriveSub').textContent = 'Molalar hariç direksiyon';
                            document.getElementById('liveBreakVal').textContent = '00:00:00';
                            document.getElementById('liveBreakSub').textContent = '0 mola (3 dk+ oto algılar)';
                            document.getElementById('liveMaxAvgVal').innerHTML = '0 / 0 <span style="font-size:12px; color:#94a3b8;">km/s</span>';
                            if (cfg.consumptionPer100Km && cfg.consumptionPer100Km > 0) {
                                eVal.textContent = '0,00 ' + (isEv ? 'kWh' : 'L');
                                eSub.textContent = String(cfg.consumptionPer100Km).replace('.', ',') + ' ' + (isEv ? 'kWh' : 'L') + '/100km';
                            } else {
                                eVal.textContent = '⚙️ Ayarla';
                                eSub.textContent = 'Tüketim hesabı için dokun';
                            }
                            if (!isHistoryPageOpen) {
                                drawPolylineOnCanvas('liveRouteCanvas', [], []);
                            }
                            return;
                        }

                        document.getElementById('liveSpeedVal').textContent = String(act.liveSpeedKmh || 0);
                        document.getElementById('liveCurrentLoc').textContent = '📡 Şu An: ' + (act.currentLocation || 'GPS Bekleniyor...');
                        document.getElementById('liveStartLoc').textContent = '🟢 Kalkış (' + (act.startTimeFormatted || '--:--') + '): ' + (act.startLocation || '...');
                        var accTxt = (act.gpsAccuracyMeters && act.gpsAccuracyMeters > 0)
                            ? ('GPS Hassasiyeti: ±' + act.gpsAccuracyMeters + ' m')
                            : 'GPS uyduları aranıyor...';
                        if (isCarExtended) {
                            accTxt = '🔒 Yürüyüş kilitli • Oto-kapanma kapalı, AA bağlanınca sürüş devam edecek';
                        } else if (isCarWait) {
                            accTxt = '🔒 Yürüyüş kilitli • Dönülmezse ' + (act.carExitArrivalClock || '') + ' iniş anı varış sayılacak';
                        } else if (!onBrk && act.pendingStationarySec >= 25) {
                            accTxt += ' • Duraklama: ' + act.pendingStationarySec + ' sn (180 sn dolunca mola sayılır)';
                        }
                        document.getElementById('liveGpsBadge').textContent = accTxt;

                        var carBanner = document.getElementById('carExitBannerBox');
                        var carBannerTxt = document.getElementById('carExitBannerText');
                        var carExtendBtn = document.getElementById('btnExtendCarExitBreak');
                        if (carBanner) {
                            carBanner.classList.toggle('hidden', !isCarWait);
                            if (isCarWait && carBannerTxt) {
                                if (isCarExtended) {
                                    carBannerTxt.innerHTML = '☕ <strong>Uzun Mola Koruması Aktif:</strong> Yürüyüş adımlarınız kilometreye eklenmez ve 30 dk oto-kapanma kapalıdır. Araca dönüp Android Auto bağlandığında aynı yolculuk otomatik devam eder.';
                                } else {
                                    var remSec2 = act.carExitRemainingSec || 0;
                                    var remMin2 = Math.ceil(remSec2 / 60);
                                    carBannerTxt.innerHTML = '🚗 <strong>Araçtan Ayrıldınız (Mola Modu):</strong> Yürüyüşünüz kilometreye eklenmez. Araca döndüğünüzde otomatik devam eder; <strong>' + remMin2 + ' dk</strong> içinde dönülmezse iniş saati (<strong>' + esc(act.carExitArrivalClock || '--:--') + '</strong>) varış yazılıp otomatik kaydedilir.';
                                }
                            }
                            if (carExtendBtn) {
                                carExtendBtn.classList.toggle('hidden', isCarExtended);
                            }
                        }

                        document.getElementById('liveKmVal').textContent = (act.distanceFormatted || '0,00') + ' km';
                        document.getElementById('liveElapsedSub').textContent = 'Toplam seyahat: ' + (act.elapsedFormatted || '00:00:00');
                        document.getElementById('liveNetTimeVal').textContent = act.netDrivingFormatted || '00:00:00';
                        var contMin = act.continuousDriveMin || 0;
                        document.getElementById('liveNetDriveSub').textContent = (contMin >= 30 && !onBrk)
                            ? ('Kesintisiz: ' + contMin + ' dk (120 dk mola uyarısı)')
                            : 'Molalar hariç direksiyon';
                        document.getElementById('liveBreakVal').textContent = act.totalBreakFormatted || '00:00:00';
                        document.getElementById('liveBreakSub').textContent = onBrk
                            ? ('Aktif mola: ' + (act.currentBreakFormatted || '00:00:00') + ' (' + (act.breakCount || 1) + '. mola)')
                            : ((act.breakCount || 0) + ' mola verildi');
                        document.getElementById('liveMaxAvgVal').innerHTML =
                            (act.maxSpeedKmh || 0) + ' / ' + (act.avgDrivingSpeedKmh || 0) +
                            ' <span style="font-size:12px; color:#94a3b8;">km/s</span>';

                        if (act.hasEnergyCalc) {
                            eVal.textContent = act.estimatedCostFormatted ? ('~' + act.estimatedCostFormatted) : (act.estimatedEnergyFormatted || '0');
                            eSub.textContent = act.estimatedCostFormatted
                                ? ('Tüketim: ' + (act.estimatedEnergyFormatted || ''))
                                : 'Birim fiyat için dokun';
                        } else {
                            eVal.textContent = '⚙️ Ayarla';
                            eSub.textContent = 'Tüketim hesabı için dokun';
                        }

                        var brkBtn = document.getElementById('btnToggleBreak');
                        if (brkBtn) {
                            if (onBrk) {
                                brkBtn.className = 'btn-ctrl btn-resume';
                                brkBtn.textContent = '▶️ SÜRÜŞE DEVAM ET';
                            } else {
                                brkBtn.className = 'btn-ctrl btn-break';
                                brkBtn.textContent = '☕ MOLA VER';
                            }
                        }

                        if (!isHistoryPageOpen) {
                            drawPolylineOnCanvas('liveRouteCanvas', act.routePoints || [], []);
                        }
                    }

                    function setHistoryPeriodFilter(period) {
                        historyPeriodFilter = period || 'all';
                        document.getElementById('fltAll').classList.toggle('active', historyPeriodFilter === 'all');
                        document.getElementById('fltMonth').classList.toggle('active', historyPeriodFilter === 'month');
                        document.getElementById('fltWeek').classList.toggle('active', historyPeriodFilter === 'week');
                        renderHistoryAndStats();
                    }

                    function filterTripsJs(allTrips, period) {
                        if (!allTrips || !allTrips.length || period === 'all') return allTrips || [];
                        var now = Date.now();
                        if (period === 'week') {
                            var cut = now - 7 * 24 * 3600 * 1000;
                            return allTrips.filter(function(t) { return (t.startTimeMs || 0) >= cut; });
                        }
                        if (period === 'month') {
                            var dNow = new Date();
                            var y = dNow.getFullYear();
                            var m = dNow.getMonth();
                            return allTrips.filter(function(t) {
                                var dt = new Date(t.startTimeMs || 0);
                                return dt.getFullYear() === y && dt.getMonth() === m;
                            });
                        }
                        return allTrips;
                    }

                    function renderHistoryAndStats() {
                        var allTrips = (dashState && dashState.trips) || [];
                        var cfg = (dashState && dashState.config) || {};
                        var topBadge = document.getElementById('topHistoryCountBadge');
                        if (topBadge) topBadge.textContent = String(allTrips.length);

                        var trips = filterTripsJs(allTrips, historyPeriodFilter);

                        var sumKm = 0, sumDriveMs = 0, maxSpd = 0, sumEnergy = 0, sumCost = 0;
                        for (var s = 0; s < trips.length; s++) {
                            var item = trips[s];
                            sumKm += (item.totalDistanceMeters || 0) / 1000.0;
                            sumDriveMs += (item.netDrivingDurationMs || 0);
                            if ((item.maxSpeedInt || 0) > maxSpd) maxSpd = item.maxSpeedInt || 0;
                            sumEnergy += (item.computedEnergyUsed || 0);
                            sumCost += (item.computedCostTl || 0);
                        }

                        document.getElementById('sumTripsCount').textContent = String(trips.length);
                        document.getElementById('sumTotalKm').textContent = fmtKmJs(sumKm) + ' km';
                        document.getElementById('sumTotalDrive').textContent = fmtDurShortJs(sumDriveMs);
                        document.getElementById('sumMaxSpeed').textContent = maxSpd + ' km/s';

                        var costBox = document.getElementById('sumTotalCost');
                        var costLbl = document.getElementById('sumTotalCostLbl');
                        var uShort = (cfg.energyType === 'ev') ? 'kWh' : 'L';
                        if (sumCost > 0) {
                            costBox.textContent = '~' + Math.round(sumCost) + ' ₺';
                            costLbl.textContent = sumEnergy.toFixed(1).replace('.', ',') + ' ' + uShort + ' Tüketim';
                        } else if (sumEnergy > 0) {
                            costBox.textContent = sumEnergy.toFixed(1).replace('.', ',') + ' ' + uShort;
                            costLbl.textContent = 'Tahmini Tüketim';
                        } else {
                            costBox.textContent = '⚙️ Ayarla';
                            costLbl.textContent = 'Yakıt / Maliyet';
                        }

                        var listEl = document.getElementById('tripsHistoryList');
                        if (!trips.length) {
                            var emptyMsg = allTrips.length > 0
                                ? '📅 Seçilen tarih aralığında kayıtlı seyahat bulunamadı. Tümünü görmek için <strong>"Tüm Zamanlar"</strong> sekmesine geçebilirsiniz.'
                                : '🧭 Henüz kayıtlı bir seyahatiniz yok.<br/><strong>"Sürüş Ekranına Dön"</strong> butonuna dokunup en üstteki <strong>"Sürüşü Başlat"</strong> ile ilk yolculuğunuzu kaydedebilir veya <strong>"Yedekten Yükle"</strong> ile eski yedeğinizi aktarabilirsiniz.';
                            listEl.innerHTML = '<div class="empty-box">' + emptyMsg + '</div>';
                            return;
                        }

                        var html = '';
                        for (var i = 0; i < trips.length; i++) {
                            var t = trips[i];
                            var noteBadge = t.customNote ? ('<span class="t-chip" style="color:#fde68a;">📝 ' + esc(t.customNote) + '</span>') : '';
                            var energyBadge = t.hasEnergyCalc ? ('<span class="t-chip" style="color:#5eead4;">' + esc(t.energySummaryFormatted) + '</span>') : '';
                            var brkLabel = (t.totalBreakDurationMs > 0)
                                ? ((t.breakCount || 1) + ' mola • ' + t.totalBreakFormatted)
                                : 'Mola Yok';
                            var idArg = esc(JSON.stringify(String(t.id)));
                            html += '<div class="trip-item" onclick="openTripDetail(' + idArg + ')">' +
                                '<div class="trip-top">' +
                                    '<span class="trip-date">📅 ' + esc(t.dateFormatted) + ' • ' + esc(t.startClock) + ' ➔ ' + esc(t.endClock) + '</span>' +
                                    '<span class="trip-km-badge">' + esc(t.distanceFormatted) + ' km</span>' +
                                '</div>' +
                                '<div class="trip-route">🟢 ' + esc(t.startLocation) + ' &nbsp;➔&nbsp; 🏁 ' + esc(t.endLocation) + '</div>' +
                                '<div class="trip-bottom-row">' +
                                    '<div class="trip-badges">' +
                                        noteBadge +
                                        '<span class="t-chip">⏱️ Net: ' + esc(t.netDrivingFormatted) + '</span>' +
                                        '<span class="t-chip">☕ ' + esc(brkLabel) + '</span>' +
                                        '<span class="t-chip">🚀 Maks: ' + esc(t.maxSpeedInt) + ' km/s</span>' +
                                        '<span class="t-chip">📊 Ort: ' + esc(t.avgDrivingSpeedInt) + ' km/s</span>' +
                                        energyBadge +
                                    '</div>' +
                                    '<div class="trip-actions">' +
                                        '<button type="button" class="mini-btn share" onclick="quickShareCard(event, ' + idArg + ')">🖼️ Kart</button>' +
                                        '<button type="button" class="mini-btn" onclick="quickShareText(event, ' + idArg + ')">📝 Metin</button>' +
                                        '<button type="button" class="mini-btn blue" onclick="quickExportGpx(event, ' + idArg + ')">🗺️ GPX</button>' +
                                        '<button type="button" class="mini-btn">🔍 Detay</button>' +
                                    '</div>' +
                                '</div>' +
                            '</div>';
                        }
                        listEl.innerHTML = html;
                    }

                    function findTripInState(id) {
                        var trips = (dashState && dashState.trips) || [];
                        for (var i = 0; i < trips.length; i++) {
                            if (trips[i].id === id) return trips[i];
                        }
                        return null;
                    }

                    function openTripDetail(tripId) {
                        var t = findTripInState(tripId);
                        if (!t) return;
                        selectedTripId = tripId;
                        deleteArmedUntil = 0;
                        var delBtn = document.getElementById('btnDeleteModalTrip');
                        if (delBtn) delBtn.textContent = '🗑️ Sil';

                        populateModalWithTrip(t);
                        document.getElementById('tripDetailModal').classList.add('open');
                        setTimeout(function() {
                            renderDetailMapForTrip(t);
                        }, 60);
                    }

                    function refreshOpenModalIfMatches() {
                        if (!selectedTripId) return;
                        var t = findTripInState(selectedTripId);
                        if (!t) {
                            closeTripModal();
                            return;
                        }
                        populateModalWithTrip(t);
                    }

                    function populateModalWithTrip(t) {
                        document.getElementById('mdlDateText').textContent =
                            '📅 ' + (t.dateFormatted || '') + '  •  ' + (t.startClock || '') + ' ➔ ' + (t.endClock || '');
                        document.getElementById('mdlRouteTitle').textContent =
                            '🟢 ' + (t.startLocation || '') + '  ➔  🏁 ' + (t.endLocation || '');

                        var wps = t.waypoints || [];
                        var wpBox = document.getElementById('mdlWaypointsBox');
                        if (wps.length > 2) {
                            wpBox.innerHTML = '<strong style="color:#7dd3fc;">🗺️ Geçilen Güzergah:</strong> ' + esc(wps.join(' ➔ '));
                        } else {
                            wpBox.innerHTML = '<strong style="color:#7dd3fc;">🗺️ Güzergah:</strong> ' + esc(t.startLocation) + ' ➔ ' + esc(t.endLocation);
                        }

                        document.getElementById('mdlKm').textContent = (t.distanceFormatted || '0') + ' km';
                        document.getElementById('mdlTotalTimeSub').textContent = 'Toplam süre: ' + (t.totalElapsedFormatted || '0 dk');
                        document.getElementById('mdlNetTime').textContent = t.netDrivingFormatted || '0 dk';
                        document.getElementById('mdlBreakTime').textContent =
                            t.totalBreakDurationMs > 0 ? (t.totalBreakFormatted + ' (' + t.breakCount + ')') : 'Mola Yok';
                        document.getElementById('mdlMaxSpeed').textContent =
                            (t.maxSpeedInt || 0) + ' km/s' + (t.maxSpeedLocation ? (' • ' + t.maxSpeedLocation) : '');
                        document.getElementById('mdlAvgSpeed').textContent =
                            (t.avgDrivingSpeedInt || 0) + ' km/s (Genel: ' + (t.avgOverallSpeedInt || 0) + ')';

                        var eTitle = document.getElementById('mdlEnergyTitle');
                        var eVal = document.getElementById('mdlEnergyVal');
                        var eSub = document.getElementById('mdlEnergySub');
                        var isEv = (t.computedEnergyUnit === 'kWh');
                        eTitle.textContent = isEv ? '⚡ ENERJİ & MALİYET' : '⛽ YAKIT & MALİYET';
                        if (t.hasEnergyCalc) {
                            eVal.textContent = t.estimatedCostFormatted ? ('~' + t.estimatedCostFormatted) : t.estimatedEnergyFormatted;
                            eSub.textContent = t.estimatedCostFormatted ? ('Tüketim: ' + t.estimatedEnergyFormatted) : '';
                        } else {
                            eVal.textContent = 'Girilmedi';
                            eSub.textContent = 'Sürüş Ayarları\'ndan açılır';
                        }

                        var brkList = t.breaksUi || [];
                        var brkBox = document.getElementById('mdlBreaksListBox');
                        if (brkList.length > 0) {
                            brkBox.classList.remove('hidden');
                            var bLines = ['<strong>☕ Verilen Molalar (' + brkList.length + '):</strong>'];
                            for (var i = 0; i < brkList.length; i++) {
                                var b = brkList[i];
                                var kind = b.manual ? 'Manuel' : 'Otomatik';
                                bLines.push((i + 1) + ') ' + esc(b.clockRange) + ' • <strong>' + esc(b.durationFormatted) + '</strong> • ' + esc(b.loc) + ' (' + kind + ')');
                            }
                            brkBox.innerHTML = bLines.join('<br/>');
                        } else {
                            brkBox.classList.add('hidden');
                        }

                        var noteInp = document.getElementById('mdlNoteInput');
                        if (noteInp && document.activeElement !== noteInp) {
                            noteInp.value = t.customNote || '';
                        }
                    }

                    function closeTripModal() {
                        selectedTripId = null;
                        document.getElementById('tripDetailModal').classList.remove('open');
                    }

                    function onModalBackdropClick(ev) {
                        if (ev && ev.target && ev.target.id === 'tripDetailModal') {
                            closeTripModal();
                        }
                    }

                    // --- Sürüş & Araç Ayarları Modalı Yönetimi ---

                    function openTripSettingsModal() {
                        var src = (dashState && dashState.config) || {};
                        draftCfg = {
                            autoStartOnCarConnect: !!src.autoStartOnCarConnect,
                            autoStartOnSpeed15: !!src.autoStartOnSpeed15,
                            energyType: src.energyType === 'ev' ? 'ev' : 'fuel',
                            consumptionPer100Km: Number(src.consumptionPer100Km || 0),
                            unitPriceTl: Number(src.unitPriceTl || 0),
                            speedLimitKmh: Number(src.speedLimitKmh || 0),
                            speedAlertSound: src.speedAlertSound !== false,
                            fatigueVoiceReminder: src.fatigueVoiceReminder !== false
                        };
                        document.getElementById('inpConsRate').value = draftCfg.consumptionPer100Km > 0 ? String(draftCfg.consumptionPer100Km) : '';
                        document.getElementById('inpUnitPrice').value = draftCfg.unitPriceTl > 0 ? String(draftCfg.unitPriceTl) : '';
                        syncDraftSettingsUi();
                        document.getElementById('tripSettingsModal').classList.add('open');
                    }

                    function closeTripSettingsModal() {
                        document.getElementById('tripSettingsModal').classList.remove('open');
                    }

                    function onSettingsBackdropClick(ev) {
                        if (ev && ev.target && ev.target.id === 'tripSettingsModal') {
                            closeTripSettingsModal();
                        }
                    }

                    function toggleDraftCfg(key) {
                        if (!draftCfg) return;
                        draftCfg[key] = !draftCfg[key];
                        syncDraftSettingsUi();
                    }

                    function setDraftEnergyType(t) {
                        if (!draftCfg) return;
                        draftCfg.energyType = (t === 'ev') ? 'ev' : 'fuel';
                        syncDraftSettingsUi();
                    }

                    function setDraftSpeedLimit(val) {
                        if (!draftCfg) return;
                        draftCfg.speedLimitKmh = Number(val || 0);
                        syncDraftSettingsUi();
                    }

                    function renderSwitchPill(id, isOn) {
                        var el = document.getElementById(id);
                        if (!el) return;
                        el.className = 'switch-pill' + (isOn ? ' on' : '');
                        el.textContent = isOn ? 'AÇIK' : 'KAPALI';
                    }

                    function syncDraftSettingsUi() {
                        if (!draftCfg) return;
                        renderSwitchPill('swAutoCar', draftCfg.autoStartOnCarConnect);
                        renderSwitchPill('swAutoSpeed', draftCfg.autoStartOnSpeed15);
                        renderSwitchPill('swSpeedSound', draftCfg.speedAlertSound);
                        renderSwitchPill('swFatigueVoice', draftCfg.fatigueVoiceReminder);

                        var isEv = (draftCfg.energyType === 'ev');
                        document.getElementById('btnEnergyFuel').classList.toggle('active', !isEv);
                        document.getElementById('btnEnergyEv').classList.toggle('active', isEv);
                        document.getElementById('lblConsRate').textContent = isEv
                            ? 'Ortalama Tüketim (kWh / 100 km)'
                            : 'Ortalama Tüketim (L / 100 km)';
                        document.getElementById('lblUnitPrice').textContent = isEv
                            ? 'Birim Fiyat (₺ / kWh)'
                            : 'Birim Fiyat (₺ / Litre)';

                        var row = document.getElementById('speedPresetsRow');
                        var sHtml = '';
                        for (var i = 0; i < SPEED_PRESETS.length; i++) {
                            var sp = SPEED_PRESETS[i];
                            var lbl = sp === 0 ? 'Kapalı' : (sp + ' km/s');
                            var cls = 'cfg-chip' + (draftCfg.speedLimitKmh === sp ? ' active' : '');
                            sHtml += '<button type="button" class="' + cls + '" onclick="setDraftSpeedLimit(' + sp + ')">' + lbl + '</button>';
                        }
                        row.innerHTML = sHtml;
                    }

                    function saveTripSettingsNow() {
                        if (!draftCfg || !window.SenseysTripBridge) return;
                        var rawCons = (document.getElementById('inpConsRate').value || '').replace(',', '.').trim();
                        var rawPrice = (document.getElementById('inpUnitPrice').value || '').replace(',', '.').trim();
                        var parsedCons = parseFloat(rawCons);
                        var parsedPrice = parseFloat(rawPrice);
                        draftCfg.consumptionPer100Km = (!isNaN(parsedCons) && parsedCons >= 0) ? parsedCons : 0;
                        draftCfg.unitPriceTl = (!isNaN(parsedPrice) && parsedPrice >= 0) ? parsedPrice : 0;

                        closeTripSettingsModal();
                        if (typeof window.SenseysTripBridge.saveTripConfig === 'function') {
                            applyFullDashboard(window.SenseysTripBridge.saveTripConfig(JSON.stringify(draftCfg)));
                        }
                    }

                    // --- Harita Çizimi ---

                    function switchDetailMapMode(mode) {
                        detailMapMode = mode;
                        document.getElementById('btnModeVector').className = 'mini-btn' + (mode === 'vector' ? ' share' : '');
                        document.getElementById('btnModeOsm').className = 'mini-btn' + (mode === 'osm' ? ' share' : '');
                        var cEl = document.getElementById('detailRouteCanvas');
                        var mEl = document.getElementById('detailLeafletMap');
                        if (mode === 'osm') {
                            cEl.style.display = 'none';
                            mEl.style.display = 'block';
                        } else {
                            cEl.style.display = 'block';
                            mEl.style.display = 'none';
                        }
                        var t = findTripInState(selectedTripId);
                        if (t) renderDetailMapForTrip(t);
                    }

                    function renderDetailMapForTrip(t) {
                        if (detailMapMode === 'osm' && typeof window.L !== 'undefined') {
                            renderLeafletRoute(t);
                        } else {
                            document.getElementById('detailRouteCanvas').style.display = 'block';
                            document.getElementById('detailLeafletMap').style.display = 'none';
                            drawPolylineOnCanvas('detailRouteCanvas', t.routePoints || [], t.breaks || []);
                        }
                    }

                    function renderLeafletRoute(t) {
                        var container = document.getElementById('detailLeafletMap');
                        if (!container || typeof window.L === 'undefined') return;
                        if (!leafletMap) {
                            leafletMap = L.map(container, { zoomControl: true, attributionControl: false });
                            L.tileLayer('https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png', {
                                maxZoom: 18
                            }).addTo(leafletMap);
                            leafletLayerGroup = L.layerGroup().addTo(leafletMap);
                        }
                        leafletMap.invalidateSize();
                        leafletLayerGroup.clearLayers();

                        var pts = t.routePoints || [];
                        var latlngs = [];
                        for (var i = 0; i < pts.length; i++) {
                            latlngs.push([pts[i].lat, pts[i].lon]);
                        }
                        if (latlngs.length === 0 && (t.startLat || t.startLon)) {
                            latlngs.push([t.startLat, t.startLon]);
                            if (t.endLat || t.endLon) latlngs.push([t.endLat, t.endLon]);
                        }
                        if (latlngs.length >= 2) {
                            var poly = L.polyline(latlngs, { color: '#00e5ff', weight: 5, opacity: 0.92 }).addTo(leafletLayerGroup);
                            L.circleMarker(latlngs[0], { radius: 8, color: '#ffffff', fillColor: '#22c55e', fillOpacity: 1 }).bindPopup('Kalkış: ' + esc(t.startLocation || '')).addTo(leafletLayerGroup);
                            L.circleMarker(latlngs[latlngs.length - 1], { radius: 8, color: '#ffffff', fillColor: '#f43f5e', fillOpacity: 1 }).bindPopup('Varış: ' + esc(t.endLocation || '')).addTo(leafletLayerGroup);
                            var brks = t.breaks || [];
                            for (var b = 0; b < brks.length; b++) {
                                if (brks[b].lat || brks[b].lon) {
                                    L.circleMarker([brks[b].lat, brks[b].lon], { radius: 6, color: '#ffffff', fillColor: '#f59e0b', fillOpacity: 1 }).bindPopup('Mola: ' + esc(brks[b].loc || '')).addTo(leafletLayerGroup);
                                }
                            }
                            leafletMap.fitBounds(poly.getBounds(), { padding: [24, 24] });
                        } else if (latlngs.length === 1) {
                            L.circleMarker(latlngs[0], { radius: 8, color: '#ffffff', fillColor: '#22c55e', fillOpacity: 1 }).addTo(leafletLayerGroup);
                            leafletMap.setView(latlngs[0], 13);
                        }
                    }

                    function speedColorCss(spd) {
                        if (spd < 45) return '#38bdf8';
                        if (spd < 85) return '#4ade80';
                        if (spd < 115) return '#fbbf24';
                        return '#fb7185';
                    }

                    function drawPolylineOnCanvas(canvasId, pts, breaks) {
                        var canvas = document.getElementById(canvasId);
                        if (!canvas) return;
                        var rect = canvas.getBoundingClientRect();
                        var dpr = window.devicePixelRatio || 1;
                        var w = Math.max(200, rect.width || 360);
                        var h = Math.max(90, rect.height || 100);
                        canvas.width = Math.round(w * dpr);
                        canvas.height = Math.round(h * dpr);
                        var ctx = canvas.getContext('2d');
                        ctx.scale(dpr, dpr);
                        ctx.clearRect(0, 0, w, h);

                        ctx.strokeStyle = 'rgba(56, 189, 248, 0.08)';
                        ctx.lineWidth = 1;
                        for (var gx = w / 6; gx < w; gx += w / 6) {
                            ctx.beginPath(); ctx.moveTo(gx, 0); ctx.lineTo(gx, h); ctx.stroke();
                        }
                        for (var gy = h / 4; gy < h; gy += h / 4) {
                            ctx.beginPath(); ctx.moveTo(0, gy); ctx.lineTo(w, gy); ctx.stroke();
                        }

                        if (!pts || pts.length < 2) {
                            ctx.fillStyle = '#64748b';
                            ctx.font = '700 12px sans-serif';
                            ctx.textAlign = 'center';
                            ctx.fillText(pts && pts.length === 1 ? '📍 Başlangıç noktası alındı — hareket bekleniyor...' : 'Güzergah çizgisi sürüş başladığında burada canlı çizilir', w / 2, h / 2 + 4);
                            return;
                        }

                        var minLat = Infinity, maxLat = -Infinity, minLon = Infinity, maxLon = -Infinity;
                        for (var i = 0; i < pts.length; i++) {
                            var p = pts[i];
                            if (p.lat < minLat) minLat = p.lat;
                            if (p.lat > maxLat) maxLat = p.lat;
                            if (p.lon < minLon) minLon = p.lon;
                            if (p.lon > maxLon) maxLon = p.lon;
                        }
                        var cosLat = Math.max(0.25, Math.cos(((minLat + maxLat) * 0.5) * Math.PI / 180));
                        var spanLat = Math.max(maxLat - minLat, 0.0008);
                        var spanLon = Math.max((maxLon - minLon) * cosLat, 0.0008);

                        var pad = 22;
                        var plotW = Math.max(20, w - pad * 2);
                        var plotH = Math.max(20, h - pad * 2);
                        var scale = Math.min(plotW / spanLon, plotH / spanLat);
                        var dW = spanLon * scale;
                        var dH = spanLat * scale;
                        var ox = pad + (plotW - dW) * 0.5;
                        var oy = pad + (plotH - dH) * 0.5;

                        function mx(lon) { return ox + (lon - minLon) * cosLat * scale; }
                        function my(lat) { return oy + dH - (lat - minLat) * scale; }

                        ctx.beginPath();
                        ctx.moveTo(mx(pts[0].lon), my(pts[0].lat));
                        for (var j = 1; j < pts.length; j++) {
                            ctx.lineTo(mx(pts[j].lon), my(pts[j].lat));
                        }
                        ctx.strokeStyle = 'rgba(0, 229, 255, 0.22)';
                        ctx.lineWidth = 8;
                        ctx.lineCap = 'round';
                        ctx.lineJoin = 'round';
                        ctx.stroke();

                        ctx.lineWidth = 3.5;
                        for (var k = 1; k < pts.length; k++) {
                            ctx.beginPath();
                            ctx.moveTo(mx(pts[k - 1].lon), my(pts[k - 1].lat));
                            ctx.lineTo(mx(pts[k].lon), my(pts[k].lat));
                            ctx.strokeStyle = speedColorCss(pts[k].spd || 0);
                            ctx.stroke();
                        }

                        if (breaks && breaks.length) {
                            for (var b = 0; b < breaks.length; b++) {
                                if (breaks[b].lat || breaks[b].lon) {
                                    ctx.beginPath();
                                    ctx.arc(mx(breaks[b].lon), my(breaks[b].lat), 5, 0, Math.PI * 2);
                                    ctx.fillStyle = '#f59e0b';
                                    ctx.fill();
                                    ctx.lineWidth = 1.5;
                                    ctx.strokeStyle = '#ffffff';
                                    ctx.stroke();
                                }
                            }
                        }

                        drawPin(ctx, mx(pts[0].lon), my(pts[0].lat), '#22c55e');
                        drawPin(ctx, mx(pts[pts.length - 1].lon), my(pts[pts.length - 1].lat), '#f43f5e');
                    }

                    function drawPin(ctx, x, y, color) {
                        ctx.beginPath();
                        ctx.arc(x, y, 6, 0, Math.PI * 2);
                        ctx.fillStyle = color;
                        ctx.fill();
                        ctx.lineWidth = 2;
                        ctx.strokeStyle = '#ffffff';
                        ctx.stroke();
                    }

                    // --- Köprü Aksiyonları ---

                    function onStartTripClick() {
                        if (window.SenseysTripBridge) {
                            applyFullDashboard(window.SenseysTripBridge.startTrip());
                        }
                    }

                    function onToggleBreakClick() {
                        if (window.SenseysTripBridge) {
                            applyFullDashboard(window.SenseysTripBridge.toggleBreak());
                        }
                    }

                    function onExtendCarExitBreakClick() {
                        if (window.SenseysTripBridge && typeof window.SenseysTripBridge.extendCarExitBreak === 'function') {
                            applyFullDashboard(window.SenseysTripBridge.extendCarExitBreak());
                        }
                    }

                    function onFinishTripClick() {
                        if (window.SenseysTripBridge) {
                            applyFullDashboard(window.SenseysTripBridge.finishTrip());
                        }
                    }

                    function onCancelTripClick() {
                        var now = Date.now();
                        var btn = document.getElementById('btnCancelTrip');
                        if (now > cancelArmedUntil) {
                            cancelArmedUntil = now + 3500;
                            if (btn) btn.textContent = '⚠️ Emin misin?';
                            setTimeout(function() {
                                if (Date.now() > cancelArmedUntil && btn) btn.textContent = '🗑️ İptal';
                            }, 3600);
                            return;
                        }
                        cancelArmedUntil = 0;
                        if (btn) btn.textContent = '🗑️ İptal';
                        if (window.SenseysTripBridge) {
                            applyFullDashboard(window.SenseysTripBridge.cancelTrip());
                        }
                    }

                    function quickShareCard(ev, id) {
                        if (ev && ev.stopPropagation) ev.stopPropagation();
                        if (window.SenseysTripBridge) window.SenseysTripBridge.shareTripCard(id);
                    }

                    function quickShareText(ev, id) {
                        if (ev && ev.stopPropagation) ev.stopPropagation();
                        if (window.SenseysTripBridge) window.SenseysTripBridge.shareTripText(id);
                    }

                    function quickExportGpx(ev, id) {
                        if (ev && ev.stopPropagation) ev.stopPropagation();
                        if (window.SenseysTripBridge && typeof window.SenseysTripBridge.exportTripGpx === 'function') {
                            window.SenseysTripBridge.exportTripGpx(id);
                        }
                    }

                    function shareActiveModalCard() {
                        if (selectedTripId && window.SenseysTripBridge) {
                            window.SenseysTripBridge.shareTripCard(selectedTripId);
                        }
                    }

                    function shareActiveModalText() {
                        if (selectedTripId && window.SenseysTripBridge) {
                            window.SenseysTripBridge.shareTripText(selectedTripId);
                        }
                    }

                    function exportActiveModalGpx() {
                        if (selectedTripId && window.SenseysTripBridge && typeof window.SenseysTripBridge.exportTripGpx === 'function') {
                            window.SenseysTripBridge.exportTripGpx(selectedTripId);
                        }
                    }

                    function copyActiveModalText() {
                        if (selectedTripId && window.SenseysTripBridge) {
                            window.SenseysTripBridge.copyTripText(selectedTripId);
                        }
                    }

                    function onExportBackupJson() {
                        if (window.SenseysTripBridge && typeof window.SenseysTripBridge.exportBackupJson === 'function') {
                            window.SenseysTripBridge.exportBackupJson();
                        }
                    }

                    function onImportBackupJson() {
                        if (window.SenseysTripBridge && typeof window.SenseysTripBridge.importBackupJson === 'function') {
                            window.SenseysTripBridge.importBackupJson();
                        }
                    }

                    function onExportTripsCsv() {
                        if (window.SenseysTripBridge && typeof window.SenseysTripBridge.exportTripsCsv === 'function') {
                            window.SenseysTripBridge.exportTripsCsv(historyPeriodFilter || 'all');
                        }
                    }

                    function saveTripNoteNow() {
                        if (!selectedTripId || !window.SenseysTripBridge) return;
                        var note = (document.getElementById('mdlNoteInput').value || '').trim();
                        applyFullDashboard(window.SenseysTripBridge.saveTripNote(selectedTripId, note));
                    }

                    function openInputCarKeyboard(ev, fallbackInputId) {
                        if (ev && ev.stopPropagation) ev.stopPropagation();
                        var active = document.activeElement;
                        var allowed = ['mdlNoteInput', 'inpConsRate', 'inpUnitPrice'];
                        var targetInp = (active && allowed.indexOf(active.id) !== -1)
                            ? active
                            : document.getElementById(fallbackInputId || 'mdlNoteInput');
                        if (targetInp) {
                            try { targetInp.focus(); } catch (e) {}
                            window.__senseysLastInput = targetInp;
                        }
                        if (window.SenseysTripBridge && typeof window.SenseysTripBridge.openInAppKeyboard === 'function') {
                            window.SenseysTripBridge.openInAppKeyboard();
                        }
                    }

                    function deleteActiveModalTrip() {
                        if (!selectedTripId || !window.SenseysTripBridge) return;
                        var now = Date.now();
                        var btn = document.getElementById('btnDeleteModalTrip');
                        if (now > deleteArmedUntil) {
                            deleteArmedUntil = now + 3500;
                            if (btn) btn.textContent = '⚠️ Silmek için tekrar dokun';
                            return;
                        }
                        var idToDel = selectedTripId;
                        closeTripModal();
                        applyFullDashboard(window.SenseysTripBridge.deleteTrip(idToDel));
                    }

                    window.__onNativeTripFullState = function(jsonStr) {
                        applyFullDashboard(jsonStr);
                    };

                    window.__onNativeTripLiveTick = function(activeJsonStr) {
                        try {
                            var act = typeof activeJsonStr === 'string' ? JSON.parse(activeJsonStr) : activeJsonStr;
                            dashState.active = act;
                            renderActiveCockpit(act);
                        } catch (e) {}
                    };

                    window.addEventListener('resize', function() {
                        if (!isHistoryPageOpen) {
                            if (dashState && dashState.active && dashState.active.isRecording) {
                                drawPolylineOnCanvas('liveRouteCanvas', dashState.active.routePoints || [], []);
                            } else {
                                drawPolylineOnCanvas('liveRouteCanvas', [], []);
                            }
                        }
                        if (selectedTripId) {
                            var t = findTripInState(selectedTripId);
                            if (t) renderDetailMapForTrip(t);
                        }
                    });

                    applyFullDashboard(dashState);
                    if (window.location.hash === '#history') {
                        setHistoryFullPageVisible(true, false);
                    }
                </script>
            </body>
            </html>
        """.trimIndent()
    }
}
