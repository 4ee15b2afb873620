/*
 * Builds a style sheet, a driving-trip pane, two modal dialogs and a controlling script as
 * strings, and joins them into one self-running script to inject into a loaded page.
 * buildDynamicRadioInjectorScript calls the other four builders and quotes their output as
 * JavaScript string literals. The markup calls global window.__etp* functions only by name, and
 * the controller script defines them. The pane and modals therefore respond only where that
 * controller also runs. The controller holds a copy of the dashboard state, passes user actions to
 * a window.SenseysTripBridge object when one is present, and redraws from the JSON it returns.
 */
package com.melnodor.senseysbrowser

import org.json.JSONObject

/**
 * Gömülü sürüş takibi kokpitinin (ETP) HTML/CSS/JS parçalarını üreten ve uzak sayfaya
 * enjekte edilecek betiği hazırlayan yardımcı.
 */
object EmbeddedTripCockpit {

    /** Sayfada panel henüz yoksa stilleri, paneli, modalları ve kontrolör betiğini ekler. */
    fun buildDynamicRadioInjectorScript(initialDashboardJson: String): String {
        // JSONObject.quote wraps the CSS in double quotes and escapes quotes, backslashes and line
        // breaks. The multi-line style sheet can then sit inside the generated script as one
        // JavaScript string literal and reach textContent with its original text.
        val qCss = JSONObject.quote(buildStylesCss())
        // The host key "radio" becomes the pane class etp-host-radio, which the style sheet gives
        // a left border. The second argument becomes the back-to-list button's inner HTML and is
        // inserted unescaped, so any text in it is read as markup.
        val qPaneHtml = JSONObject.quote(buildPaneHtml("radio", "📻 İstasyonlar"))
        // The modal markup is quoted the same way. The injected function parses it in a temporary
        // div and then moves its top-level nodes one by one into the body, so the modals sit
        // outside the shell.
        val qModalsHtml = JSONObject.quote(buildModalsHtml())
        // The two selectors match the .app-shell and .list-panel elements that the injected code
        // either finds or creates, so swapping and hiding the list have an element to act on. The
        // two labels become the toggle buttons' inner HTML while the pane is closed and while it
        // is open. The result is plain source, not a quoted string, because it is pasted into the
        // function body below and runs there.
        val ctrlScript = buildControllerScript(
            initialDashboardJson = initialDashboardJson,
            hostKey = "radio",
            bodyContainerSelector = ".app-shell",
            listPaneSelector = ".list-panel",
            defaultToggleLabel = "<span>🧭</span><span>Sürüş Takibi</span>",
            activeListToggleLabel = "<span>📻</span><span>İstasyonlar</span>"
        )
        // Evaluating this function again adds nothing, because it exits once an element with id
        // etpPane exists; it also exits while document.body is missing. The order matters: styles
        // come first. Next, when either class is absent, a wrapper moves every existing body child
        // into a new .list-panel inside a new .app-shell. Then the pane goes into the shell, the
        // modals into the body, and the toggle buttons are added. One button goes into .panel-top
        // and another at the start of .toolbar-single-row; a fixed corner button is added only
        // when neither exists. All carry etp-toggle-btn-hook, so the controller, which runs last,
        // relabels each one.
        return """
            (function() {
                if (document.getElementById('etpPane')) return;
                if (!document.body) return;

                var st = document.createElement('style');
                st.id = 'etpDynamicStyles';
                st.textContent = $qCss;
                (document.head || document.documentElement).appendChild(st);

                var shell = document.querySelector('.app-shell');
                var listPanel = document.querySelector('.list-panel');
                if (!shell || !listPanel) {
                    // Farklı DOM yapısına sahip uzak radyo sayfası için otomatik 2 sütun sarmalayıcı oluştur
                    shell = document.createElement('div');
                    shell.className = 'app-shell';
                    shell.style.cssText = 'display:flex;flex-direction:row;width:100vw;height:100vh;overflow:hidden;';
                    listPanel = document.createElement('div');
                    listPanel.className = 'list-panel';
                    listPanel.style.cssText = 'flex:1;min-width:0;height:100%;overflow:auto;position:relative;';
                    while (document.body.firstChild) {
                        listPanel.appendChild(document.body.firstChild);
                    }
                    shell.appendChild(listPanel);
                    document.body.appendChild(shell);
                }

                var paneWrap = document.createElement('div');
                paneWrap.innerHTML = $qPaneHtml;
                var paneNode = paneWrap.firstElementChild;
                if (paneNode) {
                    shell.appendChild(paneNode);
                }

                var modalsWrap = document.createElement('div');
                modalsWrap.innerHTML = $qModalsHtml;
                while (modalsWrap.firstChild) {
                    document.body.appendChild(modalsWrap.firstChild);
                }

                var panelTop = document.querySelector('.panel-top');
                if (panelTop) {
                    var btnLeft = document.createElement('button');
                    btnLeft.type = 'button';
                    btnLeft.className = 'etp-toggle-chip etp-toggle-btn-hook';
                    btnLeft.onclick = function() { window.__etpTogglePane(); };
                    btnLeft.innerHTML = '<span>🧭</span><span>Sürüş</span>';
                    panelTop.appendChild(btnLeft);
                }

                var toolbarRow = document.querySelector('.toolbar-single-row');
                if (toolbarRow) {
                    var btnRight = document.createElement('button');
                    btnRight.type = 'button';
                    btnRight.className = 'etp-toggle-chip etp-toggle-btn-hook';
                    btnRight.onclick = function() { window.__etpTogglePane(); };
                    btnRight.innerHTML = '<span>🧭</span><span>Sürüş Takibi</span>';
                    toolbarRow.insertBefore(btnRight, toolbarRow.firstChild);
                } else if (!panelTop) {
                    var fab = document.createElement('button');
                    fab.type = 'button';
                    fab.className = 'etp-toggle-chip etp-toggle-btn-hook';
                    fab.style.cssText = 'position:fixed;top:10px;right:12px;z-index:9400;';
                    fab.onclick = function() { window.__etpTogglePane(); };
                    fab.innerHTML = '<span>🧭</span><span>Sürüş Takibi</span>';
                    document.body.appendChild(fab);
                }

                ${ctrlScript}
            })();
        """.trimIndent()
    }

    /**
     * Returns the style sheet injected into the host page. The controller sets no inline styles
     * for state; instead it switches classes that these rules define. Renaming a class here
     * therefore needs the same change in buildPaneHtml, buildModalsHtml and the controller script.
     */
    fun buildStylesCss(): String {
        // etp-hidden uses !important so it wins over each component's own display value, and the
        // controller shows or hides every view, box and tag by toggling it. The toggle chip's
        // etp-recording, etp-onbreak and etp-active-pane classes mirror the controller's state
        // flags. etp-swapped reverses the flex row only in landscape, so a saved swap has no
        // visible effect in portrait. The host's fullscreen classes hide the pane, and the modal
        // backdrops stay display:none until the controller adds open. Below a width of 560 px, the
        // speed card and the mini route stack in one column.
        return """
/* ================= GÖMÜLÜ SÜRÜŞ TAKİBİ KOKPİTİ (ETP) ================= */
.etp-hidden {
    display: none !important;
}
.etp-toggle-chip {
    height: 36px;
    padding: 0 11px;
    border-radius: 11px;
    border: 1px solid rgba(52, 211, 153, 0.48);
    background: linear-gradient(135deg, rgba(5, 150, 105, 0.32) 0%, rgba(15, 118, 110, 0.36) 100%);
    color: #a7f3d0;
    font-size: 12px;
    font-weight: 800;
    display: inline-flex;
    align-items: center;
    justify-content: center;
    gap: 6px;
    cursor: pointer;
    white-space: nowrap;
    flex-shrink: 0;
    transition: transform 0.12s ease, background 0.18s ease, border-color 0.18s ease;
}
.etp-toggle-chip:active {
    transform: scale(0.95);
}
.etp-toggle-chip.etp-recording {
    background: linear-gradient(135deg, #059669 0%, #047857 100%);
    border-color: #6ee7b7;
    color: #ffffff;
    box-shadow: 0 0 12px rgba(16, 185, 129, 0.38);
}
.etp-toggle-chip.etp-onbreak {
    background: linear-gradient(135deg, #d97706 0%, #b45309 100%);
    border-color: #fde68a;
    color: #ffffff;
    box-shadow: 0 0 12px rgba(245, 158, 11, 0.36);
}
.etp-toggle-chip.etp-active-pane {
    background: linear-gradient(135deg, #0284c7 0%, #1d4ed8 100%);
    border-color: #7dd3fc;
    color: #ffffff;
    box-shadow: 0 3px 12px rgba(2, 132, 199, 0.38);
}

/* Yatay ekranda Sol-Sağ Panel Yer Değiştirme (⇄) */
@media (orientation: landscape) {
    .etp-swapped {
        flex-direction: row-reverse !important;
    }
    .app-shell.etp-swapped .player-panel,
    .iptv-body.etp-swapped .player-pane {
        border-right: none !important;
        border-left: 1px solid rgba(255, 255, 255, 0.1) !important;
    }
}

/* Ev sahibi tam ekran modlarında gömülü sürüş panelini gizle */
.shell.player-fullscreen-active .etp-pane,
.iptv-shell.video-expanded .etp-pane {
    display: none !important;
}

.etp-pane {
    flex: 1;
    min-width: 0;
    height: 100%;
    min-height: 0;
    background: radial-gradient(circle at 18% 8%, #12213d 0%, #0a101d 65%, #070b14 100%);
    color: #f8fafc;
    display: flex;
    flex-direction: column;
    gap: 7px;
    padding: 8px 10px;
    overflow: hidden;
    position: relative;
}
.etp-pane.etp-host-music {
    border: 1px solid rgba(56, 189, 248, 0.24);
    border-radius: 16px;
}
.etp-pane.etp-host-radio,
.etp-pane.etp-host-iptv {
    border-left: 1px solid rgba(56, 189, 248, 0.16);
}

.etp-header {
    display: flex;
    align-items: center;
    justify-content: space-between;
    gap: 6px;
    flex-wrap: wrap;
    padding-bottom: 6px;
    border-bottom: 1px solid rgba(148, 163, 184, 0.16);
    flex-shrink: 0;
}
.etp-hdr-left,
.etp-hdr-right {
    display: flex;
    align-items: center;
    gap: 5px;
    flex-wrap: wrap;
    min-width: 0;
}
.etp-status-pill {
    padding: 4px 9px;
    border-radius: 999px;
    font-size: 11px;
    font-weight: 800;
    border: 1px solid rgba(148, 163, 184, 0.35);
    background: rgba(30, 41, 59, 0.8);
    color: #cbd5e1;
    white-space: nowrap;
}
.etp-status-pill.driving {
    background: rgba(16, 185, 129, 0.22);
    border-color: rgba(52, 211, 153, 0.65);
    color: #6ee7b7;
    box-shadow: 0 0 10px rgba(16, 185, 129, 0.26);
}
.etp-status-pill.onbreak {
    background: rgba(245, 158, 11, 0.22);
    border-color: rgba(251, 191, 36, 0.65);
    color: #fde68a;
}

.etp-tab-group {
    display: inline-flex;
    align-items: center;
    gap: 3px;
    background: rgba(8, 13, 25, 0.85);
    padding: 3px;
    border-radius: 10px;
    border: 1px solid rgba(148, 163, 184, 0.2);
}
.etp-tab-btn {
    height: 28px;
    padding: 0 9px;
    border-radius: 7px;
    border: none;
    background: transparent;
    color: #94a3b8;
    font-size: 11px;
    font-weight: 800;
    cursor: pointer;
    display: inline-flex;
    align-items: center;
    gap: 4px;
    white-space: nowrap;
}
.etp-tab-btn.active {
    background: linear-gradient(135deg, #0284c7 0%, #2563eb 100%);
    color: #ffffff;
}
.etp-cnt-badge {
    padding: 1px 5px;
    border-radius: 999px;
    font-size: 10px;
    font-weight: 900;
    background: rgba(255, 255, 255, 0.16);
    color: #f8fafc;
}

.etp-hdr-btn {
    height: 30px;
    padding: 0 9px;
    border-radius: 9px;
    border: 1px solid rgba(148, 163, 184, 0.32);
    background: rgba(30, 41, 59, 0.88);
    color: #e2e8f0;
    font-size: 11.5px;
    font-weight: 800;
    cursor: pointer;
    display: inline-flex;
    align-items: center;
    justify-content: center;
    gap: 4px;
    white-space: nowrap;
}
.etp-hdr-btn:active {
    transform: scale(0.95);
}
.etp-hdr-btn.back-list {
    background: linear-gradient(135deg, rgba(59, 130, 246, 0.28) 0%, rgba(37, 99, 235, 0.38) 100%);
    border-color: rgba(147, 197, 253, 0.52);
    color: #ffffff;
}

.etp-scroll-body {
    flex: 1;
    min-height: 0;
    overflow-y: auto;
    overflow-x: hidden;
    display: flex;
    flex-direction: column;
    gap: 7px;
    padding-right: 2px;
}

/* Başlat / Mola / Bitir Kontrolleri */
.etp-start-btn {
    width: 100%;
    padding: 11px 14px;
    border-radius: 13px;
    border: 1px solid rgba(110, 231, 183, 0.65);
    background: linear-gradient(135deg, #059669 0%, #10b981 55%, #047857 100%);
    color: #ffffff;
    font-size: 14.5px;
    font-weight: 900;
    letter-spacing: 0.3px;
    cursor: pointer;
    box-shadow: 0 6px 18px rgba(16, 185, 129, 0.32);
    display: flex;
    align-items: center;
    justify-content: center;
    gap: 8px;
}
.etp-start-btn:active {
    transform: scale(0.98);
}
.etp-car-exit-box {
    padding: 8px 10px;
    border-radius: 11px;
    background: rgba(245, 158, 11, 0.16);
    border: 1px solid rgba(251, 191, 36, 0.45);
    color: #fde68a;
    font-size: 11px;
    font-weight: 700;
    display: flex;
    flex-direction: column;
    gap: 6px;
    margin-bottom: 6px;
}
.etp-extend-btn {
    padding: 7px 10px;
    border-radius: 9px;
    border: 1px solid rgba(253, 224, 71, 0.6);
    background: linear-gradient(135deg, #d97706 0%, #b45309 100%);
    color: #ffffff;
    font-size: 11px;
    font-weight: 800;
    cursor: pointer;
}
.etp-ctrl-row {
    display: grid;
    grid-template-columns: 1fr 1.15fr auto;
    gap: 6px;
}
.etp-ctrl-btn {
    padding: 9px 10px;
    border-radius: 11px;
    font-size: 12px;
    font-weight: 900;
    cursor: pointer;
    display: flex;
    align-items: center;
    justify-content: center;
    gap: 5px;
    color: #ffffff;
    white-space: nowrap;
}
.etp-ctrl-btn:active {
    transform: scale(0.96);
}
.etp-btn-break {
    background: linear-gradient(135deg, #d97706 0%, #b45309 100%);
    border: 1px solid rgba(253, 224, 71, 0.55);
}
.etp-btn-resume {
    background: linear-gradient(135deg, #0284c7 0%, #1d4ed8 100%);
    border: 1px solid rgba(125, 211, 252, 0.6);
}
.etp-btn-finish {
    background: linear-gradient(135deg, #e11d48 0%, #be123c 100%);
    border: 1px solid rgba(253, 164, 175, 0.6);
}
.etp-btn-cancel {
    padding: 9px 10px;
    background: rgba(30, 41, 59, 0.9);
    border: 1px solid rgba(148, 163, 184, 0.32);
    color: #cbd5e1;
    font-size: 11.5px;
}

/* Hız Kadranı + Mini Canlı Rota Üst Alanı */
.etp-hero-grid {
    display: grid;
    grid-template-columns: 1.05fr 0.95fr;
    gap: 7px;
    flex-shrink: 0;
}
.etp-speed-card {
    padding: 10px 11px;
    border-radius: 14px;
    background: linear-gradient(145deg, rgba(14, 24, 45, 0.95) 0%, rgba(8, 13, 26, 0.96) 100%);
    border: 1px solid rgba(56, 189, 248, 0.28);
    display: flex;
    flex-direction: column;
    justify-content: space-between;
    gap: 5px;
    min-width: 0;
}
.etp-speed-card.limit-alert {
    border-color: #fb7185;
    background: linear-gradient(145deg, rgba(127, 29, 29, 0.68) 0%, rgba(45, 10, 18, 0.94) 100%);
    box-shadow: 0 0 18px rgba(244, 63, 94, 0.36);
}
.etp-spd-row {
    display: flex;
    align-items: baseline;
    gap: 5px;
}
.etp-spd-num {
    font-size: clamp(32px, 6.2vh, 46px);
    font-weight: 900;
    line-height: 0.96;
    color: #38bdf8;
    font-variant-numeric: tabular-nums;
}
.etp-speed-card.limit-alert .etp-spd-num {
    color: #fda4af;
}
.etp-spd-unit {
    font-size: 12px;
    font-weight: 800;
    color: #94a3b8;
}
.etp-limit-tag {
    display: inline-block;
    margin-top: 2px;
    padding: 2px 7px;
    border-radius: 999px;
    background: rgba(244, 63, 94, 0.28);
    border: 1px solid rgba(251, 113, 133, 0.65);
    color: #fecdd3;
    font-size: 10px;
    font-weight: 900;
}
.etp-loc-main {
    font-size: 11.5px;
    font-weight: 800;
    color: #f1f5f9;
    white-space: nowrap;
    overflow: hidden;
    text-overflow: ellipsis;
}
.etp-loc-sub {
    font-size: 10.5px;
    font-weight: 600;
    color: #94a3b8;
    white-space: nowrap;
    overflow: hidden;
    text-overflow: ellipsis;
}

.etp-mini-route-card {
    position: relative;
    min-height: 106px;
    border-radius: 14px;
    background: #060a13;
    border: 1px solid rgba(56, 189, 248, 0.24);
    overflow: hidden;
    cursor: pointer;
}
.etp-mini-route-tag {
    position: absolute;
    top: 6px;
    left: 8px;
    z-index: 3;
    font-size: 10px;
    font-weight: 800;
    color: #7dd3fc;
    background: rgba(8, 13, 25, 0.82);
    padding: 2px 7px;
    border-radius: 999px;
    border: 1px solid rgba(56, 189, 248, 0.26);
    pointer-events: none;
}
#etpMiniRouteCanvas {
    width: 100%;
    height: 100%;
    display: block;
}

/* 5'li Metrik Kartları */
.etp-metrics-grid {
    display: grid;
    grid-template-columns: repeat(2, minmax(0, 1fr));
    gap: 6px;
}
.etp-m-card {
    padding: 8px 10px;
    border-radius: 12px;
    background: rgba(14, 22, 40, 0.88);
    border: 1px solid rgba(148, 163, 184, 0.18);
    display: flex;
    flex-direction: column;
    gap: 2px;
    min-width: 0;
}
.etp-m-card.etp-span-2 {
    grid-column: 1 / -1;
    flex-direction: row;
    align-items: center;
    justify-content: space-between;
    cursor: pointer;
}
.etp-m-lbl {
    font-size: 10px;
    font-weight: 800;
    color: #94a3b8;
    letter-spacing: 0.25px;
}
.etp-m-val {
    font-size: 15.5px;
    font-weight: 900;
    color: #f8fafc;
    font-variant-numeric: tabular-nums;
    white-space: nowrap;
    overflow: hidden;
    text-overflow: ellipsis;
}
.etp-m-sub {
    font-size: 10px;
    font-weight: 600;
    color: #64748b;
    white-space: nowrap;
    overflow: hidden;
    text-overflow: ellipsis;
}

/* TAM PANEL CANLI HARİTA GÖRÜNÜMÜ */
.etp-map-view {
    flex: 1;
    min-height: 180px;
    display: flex;
    flex-direction: column;
    gap: 6px;
}
.etp-map-stage {
    flex: 1;
    min-height: 170px;
    position: relative;
    border-radius: 14px;
    background: #060a13;
    border: 1px solid rgba(56, 189, 248, 0.3);
    overflow: hidden;
}
#etpFullRouteCanvas,
#etpLiveLeafletMap {
    width: 100%;
    height: 100%;
}
.etp-map-hud {
    position: absolute;
    top: 8px;
    left: 8px;
    z-index: 500;
    display: flex;
    align-items: center;
    gap: 6px;
    padding: 5px 10px;
    border-radius: 11px;
    background: rgba(8, 13, 25, 0.88);
    border: 1px solid rgba(56, 189, 248, 0.4);
    color: #f8fafc;
    font-size: 12px;
    font-weight: 900;
}
.etp-map-switch {
    position: absolute;
    top: 8px;
    right: 8px;
    z-index: 500;
    display: flex;
    gap: 5px;
}

/* GEÇMİŞ SEYAHATLER SEKMESİ */
.etp-hist-sum-row {
    display: grid;
    grid-template-columns: repeat(3, minmax(0, 1fr));
    gap: 6px;
    flex-shrink: 0;
}
.etp-hist-box {
    padding: 7px 8px;
    border-radius: 11px;
    background: rgba(8, 13, 25, 0.86);
    border: 1px solid rgba(56, 189, 248, 0.22);
    text-align: center;
}
.etp-hist-val {
    font-size: 13.5px;
    font-weight: 900;
    color: #38bdf8;
    white-space: nowrap;
    overflow: hidden;
    text-overflow: ellipsis;
}
.etp-hist-lbl {
    font-size: 9.5px;
    font-weight: 700;
    color: #94a3b8;
}
.etp-hist-toolbar {
    display: flex;
    align-items: center;
    justify-content: space-between;
    gap: 5px;
    flex-wrap: wrap;
    flex-shrink: 0;
}
.etp-trip-card {
    padding: 10px 11px;
    border-radius: 12px;
    background: rgba(12, 19, 34, 0.92);
    border: 1px solid rgba(148, 163, 184, 0.22);
    display: flex;
    flex-direction: column;
    gap: 6px;
    cursor: pointer;
}
.etp-trip-card:active {
    border-color: #38bdf8;
}
.etp-trip-top {
    display: flex;
    align-items: center;
    justify-content: space-between;
    gap: 6px;
}
.etp-trip-date {
    font-size: 11px;
    font-weight: 800;
    color: #7dd3fc;
}
.etp-trip-km {
    padding: 2px 8px;
    border-radius: 999px;
    background: rgba(56, 189, 248, 0.16);
    border: 1px solid rgba(56, 189, 248, 0.42);
    color: #38bdf8;
    font-size: 11.5px;
    font-weight: 900;
}
.etp-trip-route {
    font-size: 12.5px;
    font-weight: 800;
    color: #f8fafc;
    line-height: 1.3;
}
.etp-trip-chips {
    display: flex;
    flex-wrap: wrap;
    gap: 5px;
}
.etp-chip {
    font-size: 10.5px;
    font-weight: 700;
    padding: 3px 7px;
    border-radius: 6px;
    background: rgba(30, 41, 59, 0.88);
    color: #cbd5e1;
}
.etp-empty {
    text-align: center;
    padding: 22px 12px;
    color: #94a3b8;
    font-size: 12px;
    line-height: 1.5;
}

/* GÖMÜLÜ MODALLAR (SEYAHAT DETAYI & SÜRÜŞ AYARLARI) */
.etp-modal-backdrop {
    position: fixed;
    inset: 0;
    background: rgba(3, 7, 18, 0.86);
    z-index: 9500;
    display: none;
    align-items: center;
    justify-content: center;
    padding: 12px;
}
.etp-modal-backdrop.open {
    display: flex;
}
.etp-modal-card {
    width: 100%;
    max-width: 720px;
    max-height: 92vh;
    background: #0e1628;
    border: 1px solid rgba(56, 189, 248, 0.4);
    border-radius: 18px;
    padding: 14px;
    display: flex;
    flex-direction: column;
    gap: 10px;
    overflow-y: auto;
    box-shadow: 0 20px 54px rgba(0, 0, 0, 0.8);
    color: #f8fafc;
}
.etp-cfg-group {
    padding: 10px 12px;
    border-radius: 13px;
    background: rgba(8, 13, 25, 0.85);
    border: 1px solid rgba(148, 163, 184, 0.18);
    display: flex;
    flex-direction: column;
    gap: 8px;
}
.etp-cfg-row {
    display: flex;
    align-items: center;
    justify-content: space-between;
    gap: 10px;
    padding: 7px 10px;
    border-radius: 10px;
    background: rgba(15, 23, 42, 0.74);
    border: 1px solid rgba(255, 255, 255, 0.06);
    cursor: pointer;
}
.etp-sw-pill {
    padding: 4px 10px;
    border-radius: 999px;
    font-size: 10.5px;
    font-weight: 900;
    background: rgba(51, 65, 85, 0.9);
    color: #94a3b8;
    border: 1px solid rgba(148, 163, 184, 0.3);
    white-space: nowrap;
}
.etp-sw-pill.on {
    background: rgba(16, 185, 129, 0.25);
    border-color: rgba(52, 211, 153, 0.68);
    color: #6ee7b7;
}
.etp-inp {
    width: 100%;
    padding: 8px 10px;
    border-radius: 9px;
    border: 1px solid rgba(148, 163, 184, 0.32);
    background: #090e1a;
    color: #ffffff;
    font-size: 12.5px;
    font-weight: 700;
    outline: none;
    user-select: text !important;
    -webkit-user-select: text !important;
}

@media (max-width: 560px) {
    .etp-hero-grid {
        grid-template-columns: 1fr;
    }
    .etp-mini-route-card {
        min-height: 86px;
    }
}
        """.trimIndent()
    }

    /**
     * Returns the pane markup, which starts hidden through etp-hidden until the controller opens
     * it. hostKey only selects the etp-host-* class. backToListLabel is placed as raw HTML inside
     * the back button, so any text in it is read as markup.
     */
    fun buildPaneHtml(hostKey: String, backToListLabel: String): String {
        // For example, "radio" gives etp-host-radio and "iptv" gives etp-host-iptv; the style
        // sheet gives both a left border. "music" gives etp-host-music, which gets a rounded full
        // border, and other keys get no border rule.
        val hostCls = "etp-host-$hostKey"
        // The controller looks up every id here with getElementById, and every onclick calls a
        // window.__etp* function it defines, so ids and handler names must stay in step with
        // buildControllerScript. __etpSwitchTab shows the three views one at a time, and
        // etpIdleBox and etpActiveBox switch on the recording flag. The map stage holds both the
        // Leaflet container and a fallback canvas, and updateLiveMapTab shows one of them. Values
        // written here, such as 0,00 km and 00:00:00, are only the look before the first render
        // replaces them.
        return """
            <div id="etpPane" class="etp-pane $hostCls etp-hidden">
                <div class="etp-header">
                    <div class="etp-hdr-left">
                        <span id="etpStatusPill" class="etp-status-pill">⚪ Hazır</span>
                        <div class="etp-tab-group">
                            <button id="etpTabCockpit" type="button" class="etp-tab-btn active" onclick="window.__etpSwitchTab('cockpit')">🧭 Kokpit</button>
                            <button id="etpTabMap" type="button" class="etp-tab-btn" onclick="window.__etpSwitchTab('map')">🗺️ Harita</button>
                            <button id="etpTabHistory" type="button" class="etp-tab-btn" onclick="window.__etpSwitchTab('history')">
                                <span>📊 Geçmiş</span>
                                <span id="etpHistoryCount" class="etp-cnt-badge">0</span>
                            </button>
                        </div>
                    </div>
                    <div class="etp-hdr-right">
                        <button type="button" class="etp-hdr-btn" onclick="window.__etpToggleSwap()" title="Sol-Sağ Panel Yerini Değiştir">⇄</button>
                        <button type="button" class="etp-hdr-btn" onclick="window.__etpOpenSettings()" title="Sürüş ve Tüketim Ayarları">⚙️</button>
                        <button type="button" class="etp-hdr-btn back-list" onclick="window.__etpTogglePane(false)">$backToListLabel</button>
                    </div>
                </div>

                <!-- SEKME 1: CANLI HIZ & SÜRÜŞ KOKPİTİ -->
                <div id="etpViewCockpit" class="etp-scroll-body">
                    <div id="etpIdleBox">
                        <button type="button" class="etp-start-btn" onclick="window.__etpStartTrip()">
                            ▶️ SÜRÜŞÜ BAŞLAT
                        </button>
                    </div>

                    <div id="etpActiveBox" class="etp-hidden">
                        <div id="etpCarExitBox" class="etp-car-exit-box etp-hidden">
                            <div id="etpCarExitText">🚗 Araç bağlantısı kesildi — yürüyüş mesafesi kilitli.</div>
                            <button id="etpExtendBreakBtn" type="button" class="etp-extend-btn" onclick="window.__etpExtendCarExitBreak()">
                                ☕ Uzun Moladayım (Oto-Kaydı Durdur)
                            </button>
                        </div>
                        <div class="etp-ctrl-row">
                            <button id="etpBreakBtn" type="button" class="etp-ctrl-btn etp-btn-break" onclick="window.__etpToggleBreak()">
                                ☕ MOLA VER
                            </button>
                            <button type="button" class="etp-ctrl-btn etp-btn-finish" onclick="window.__etpFinishTrip()">
                                ⏹ BİTİR &amp; KAYDET
                            </button>
                            <button id="etpCancelBtn" type="button" class="etp-ctrl-btn etp-btn-cancel" onclick="window.__etpCancelTrip()" title="Kaydetmeden İptal Et">
                                🗑️
                            </button>
                        </div>
                    </div>

                    <div class="etp-hero-grid">
                        <div id="etpSpeedCard" class="etp-speed-card">
                            <div>
                                <div id="etpSpeedHdr" style="font-size:9.5px; font-weight:800; color:#7dd3fc; margin-bottom:2px;">ANLIK GPS HIZI</div>
                                <div class="etp-spd-row">
                                    <span id="etpSpeedVal" class="etp-spd-num">0</span>
                                    <span class="etp-spd-unit">km/s</span>
                                </div>
                                <span id="etpLimitTag" class="etp-limit-tag etp-hidden">⚠️ LİMİT AŞILDI!</span>
                            </div>
                            <div style="min-width:0;">
                                <div id="etpCurLoc" class="etp-loc-main">📡 Sürüş başlatılmaya hazır</div>
                                <div id="etpStartLoc" class="etp-loc-sub">Başlat ile rota kaydedilir</div>
                            </div>
                        </div>

                        <div class="etp-mini-route-card" onclick="window.__etpSwitchTab('map')" title="Büyük Haritayı Aç">
                            <span class="etp-mini-route-tag">🗺️ Canlı Rota (Büyüt)</span>
                            <canvas id="etpMiniRouteCanvas"></canvas>
                        </div>
                    </div>

                    <div class="etp-metrics-grid">
                        <div class="etp-m-card">
                            <div class="etp-m-lbl">🛣️ YAPILAN YOL</div>
                            <div id="etpKmVal" class="etp-m-val" style="color:#38bdf8;">0,00 km</div>
                            <div id="etpElapsedSub" class="etp-m-sub">Toplam: 00:00:00</div>
                        </div>
                        <div class="etp-m-card">
                            <div class="etp-m-lbl">⏱️ NET SÜRÜŞ</div>
                            <div id="etpNetVal" class="etp-m-val" style="color:#4ade80;">00:00:00</div>
                            <div id="etpNetSub" class="etp-m-sub">Molalar hariç</div>
                        </div>
                        <div class="etp-m-card">
                            <div class="etp-m-lbl">☕ MOLA SÜRESİ</div>
                            <div id="etpBreakVal" class="etp-m-val" style="color:#fbbf24;">00:00:00</div>
                            <div id="etpBreakSub" class="etp-m-sub">0 mola</div>
                        </div>
                        <div class="etp-m-card">
                            <div class="etp-m-lbl">🚀 MAKS / ORT. HIZ</div>
                            <div id="etpMaxAvgVal" class="etp-m-val" style="color:#fb7185;">0 / 0 km/s</div>
                            <div id="etpLimitSub" class="etp-m-sub">En yüksek / Net ort.</div>
                        </div>
                        <div class="etp-m-card etp-span-2" onclick="window.__etpOpenSettings()" title="Tüketim ve Birim Fiyat Ayarla">
                            <div>
                                <div id="etpEnergyLbl" class="etp-m-lbl">⛽ YAKIT &amp; MALİYET</div>
                                <div id="etpEnergySub" class="etp-m-sub">Tüketim hesabı için dokun</div>
                            </div>
                            <div id="etpEnergyVal" class="etp-m-val" style="color:#2dd4bf;">⚙️ Ayarla</div>
                        </div>
                    </div>
                </div>

                <!-- SEKME 2: TAM PANEL CANLI HARİTA & GÜZERGAH İZİ -->
                <div id="etpViewMap" class="etp-map-view etp-hidden">
                    <div class="etp-map-stage">
                        <div class="etp-map-hud">
                            <span id="etpMapHudSpd" style="color:#38bdf8;">0 km/s</span>
                            <span style="color:#475569;">•</span>
                            <span id="etpMapHudKm">0,00 km</span>
                        </div>
                        <div class="etp-map-switch">
                            <button id="etpBtnMapOsm" type="button" class="etp-hdr-btn back-list" onclick="window.__etpSetMapMode('osm')">🗺️ Harita</button>
                            <button id="etpBtnMapVec" type="button" class="etp-hdr-btn" onclick="window.__etpSetMapMode('vector')">✨ Hız İzi</button>
                        </div>
                        <div id="etpLiveLeafletMap"></div>
                        <canvas id="etpFullRouteCanvas" class="etp-hidden"></canvas>
                    </div>
                    <div style="display:flex; align-items:center; justify-content:space-between; gap:8px; font-size:11px; color:#cbd5e1; padding:2px 4px;">
                        <span id="etpMapFooterLoc" style="white-space:nowrap; overflow:hidden; text-overflow:ellipsis;">📡 Konum bekleniyor...</span>
                        <button type="button" class="etp-hdr-btn" onclick="window.__etpSwitchTab('cockpit')">⬅️ Kokpite Dön</button>
                    </div>
                </div>

                <!-- SEKME 3: KAYITLI SEYAHATLER & PAYLAŞIM -->
                <div id="etpViewHistory" class="etp-scroll-body etp-hidden">
                    <div class="etp-hist-sum-row">
                        <div class="etp-hist-box">
                            <div id="etpSumCount" class="etp-hist-val">0</div>
                            <div class="etp-hist-lbl">Seyahat</div>
                        </div>
                        <div class="etp-hist-box">
                            <div id="etpSumKm" class="etp-hist-val">0 km</div>
                            <div class="etp-hist-lbl">Toplam Yol</div>
                        </div>
                        <div class="etp-hist-box">
                            <div id="etpSumDrive" class="etp-hist-val">0 dk</div>
                            <div class="etp-hist-lbl">Direksiyon</div>
                        </div>
                    </div>
                    <div class="etp-hist-toolbar">
                        <div style="display:flex; gap:5px; flex-wrap:wrap;">
                            <button type="button" class="etp-hdr-btn" onclick="window.__etpExportJson()">📤 Yedekle</button>
                            <button type="button" class="etp-hdr-btn" onclick="window.__etpExportCsv()">📊 CSV</button>
                        </div>
                        <button type="button" class="etp-hdr-btn" onclick="location.href='senseys://trips#history'">🔎 Tam Sayfa Arşiv</button>
                    </div>
                    <div id="etpHistoryList" style="display:flex; flex-direction:column; gap:7px;"></div>
                </div>
            </div>
        """.trimIndent()
    }

    /**
     * Returns the markup of the trip detail modal and the settings modal, which the injector
     * appends to the body. Both start closed and open only when the controller adds the open class
     * to their backdrop.
     */
    fun buildModalsHtml(): String {
        // A click on a backdrop closes its modal only when event.target is the backdrop itself, so
        // taps inside the card leave it open. __etpOpenDetail fills the detail fields from a trip
        // in the current state, and the delete button needs a second tap to confirm. In the
        // settings modal, etpSpeedChips is empty here and renderDraftSettingsUi rebuilds it on
        // each change. The sound switch starts as AÇIK to match its default of true. The two
        // inputs are plain text fields, and __etpSaveSettings parses their values only on save.
        return """
<!-- GÖMÜLÜ SEYAHAT ÖZETİ & PAYLAŞIM MODALI -->
<div id="etpDetailModal" class="etp-modal-backdrop" onclick="if(event.target===this)window.__etpCloseDetailModal()">
    <div class="etp-modal-card">
        <div style="display:flex; align-items:center; justify-content:space-between; gap:8px;">
            <div>
                <div id="etpMdlDate" style="font-size:11px; font-weight:800; color:#38bdf8;">SEYAHAT RAPORU</div>
                <div id="etpMdlRoute" style="font-size:15px; font-weight:900; color:#ffffff; margin-top:2px;">Kalkış ➔ Varış</div>
            </div>
            <button type="button" class="etp-hdr-btn" onclick="window.__etpCloseDetailModal()">✕ Kapat</button>
        </div>
        <div style="height:150px; border-radius:12px; background:#070c18; border:1px solid rgba(56,189,248,0.26); overflow:hidden;">
            <canvas id="etpDetailCanvas" style="width:100%; height:100%; display:block;"></canvas>
        </div>
        <div id="etpMdlWaypoints" style="font-size:11.5px; color:#cbd5e1; background:rgba(9,14,26,0.78); padding:8px 10px; border-radius:10px; line-height:1.4;"></div>
        <div style="display:grid; grid-template-columns:repeat(3, minmax(0,1fr)); gap:6px;">
            <div class="etp-m-card">
                <div class="etp-m-lbl">🛣️ MESAFE</div>
                <div id="etpMdlKm" class="etp-m-val" style="color:#38bdf8;">0 km</div>
            </div>
            <div class="etp-m-card">
                <div class="etp-m-lbl">⏱️ NET SÜRÜŞ</div>
                <div id="etpMdlNet" class="etp-m-val" style="color:#4ade80;">0 dk</div>
            </div>
            <div class="etp-m-card">
                <div class="etp-m-lbl">☕ MOLA</div>
                <div id="etpMdlBrk" class="etp-m-val" style="color:#fbbf24;">Mola Yok</div>
            </div>
            <div class="etp-m-card">
                <div class="etp-m-lbl">🚀 MAKS HIZ</div>
                <div id="etpMdlMax" class="etp-m-val" style="color:#fb7185;">0 km/s</div>
            </div>
            <div class="etp-m-card">
                <div class="etp-m-lbl">📊 ORT. HIZ</div>
                <div id="etpMdlAvg" class="etp-m-val" style="color:#a78bfa;">0 km/s</div>
            </div>
            <div class="etp-m-card">
                <div class="etp-m-lbl">⛽ TÜKETİM</div>
                <div id="etpMdlEnergy" class="etp-m-val" style="color:#2dd4bf;">—</div>
            </div>
        </div>
        <div style="display:flex; gap:6px; align-items:center;">
            <input id="etpMdlNoteInp" type="text" class="etp-inp" maxlength="90" placeholder="Seyahat notu ekle..." />
            <button type="button" class="etp-hdr-btn" data-keep-kb="1" onclick="window.__etpOpenKeyboard(event, 'etpMdlNoteInp')">⌨️</button>
            <button type="button" class="etp-hdr-btn back-list" onclick="window.__etpSaveNote()">💾 Kaydet</button>
        </div>
        <div style="display:flex; flex-wrap:wrap; gap:7px;">
            <button type="button" class="etp-hdr-btn back-list" style="flex:1; height:36px;" onclick="window.__etpShareCard()">🖼️ Görsel Kart (PNG)</button>
            <button type="button" class="etp-hdr-btn" style="flex:1; height:36px;" onclick="window.__etpShareText()">📝 Yazılı Rapor</button>
            <button type="button" class="etp-hdr-btn" style="height:36px;" onclick="window.__etpExportGpx()">🗺️ GPX</button>
            <button id="etpMdlDelBtn" type="button" class="etp-hdr-btn" style="height:36px; color:#fda4af;" onclick="window.__etpDeleteModalTrip()">🗑️ Sil</button>
        </div>
    </div>
</div>

<!-- GÖMÜLÜ SÜRÜŞ & TÜKETİM AYARLARI MODALI -->
<div id="etpSettingsModal" class="etp-modal-backdrop" onclick="if(event.target===this)window.__etpCloseSettings()">
    <div class="etp-modal-card" style="max-width:640px;">
        <div style="display:flex; align-items:center; justify-content:space-between; gap:8px;">
            <div style="font-size:15px; font-weight:900;">⚙️ Sürüş &amp; Araç Ayarları</div>
            <button type="button" class="etp-hdr-btn" onclick="window.__etpCloseSettings()">✕ Kapat</button>
        </div>

        <div class="etp-cfg-group">
            <div style="font-size:12px; font-weight:900; color:#7dd3fc;">🚗 Otomatik Sürüş Başlatma</div>
            <div class="etp-cfg-row" onclick="window.__etpToggleCfg('autoStartOnCarConnect')">
                <span style="font-size:12px; font-weight:700;">Android Auto / Araç BT Bağlanınca Oto-Başlat</span>
                <span id="etpSwAutoCar" class="etp-sw-pill">KAPALI</span>
            </div>
            <div class="etp-cfg-row" onclick="window.__etpToggleCfg('autoStartOnSpeed15')">
                <span style="font-size:12px; font-weight:700;">15 km/s Hız Algılanınca Otomatik Başlat</span>
                <span id="etpSwAutoSpd" class="etp-sw-pill">KAPALI</span>
            </div>
        </div>

        <div class="etp-cfg-group">
            <div style="font-size:12px; font-weight:900; color:#7dd3fc;">⛽ Yakıt / ⚡ Elektrik Tüketimi</div>
            <div style="display:flex; gap:6px; flex-wrap:wrap;">
                <button id="etpBtnFuel" type="button" class="etp-hdr-btn back-list" onclick="window.__etpSetEnergyType('fuel')">⛽ Akaryakıt (L/100km)</button>
                <button id="etpBtnEv" type="button" class="etp-hdr-btn" onclick="window.__etpSetEnergyType('ev')">⚡ Elektrik (kWh/100km)</button>
            </div>
            <div style="display:grid; grid-template-columns:1fr 1fr auto; gap:7px; align-items:end;">
                <div>
                    <div id="etpLblCons" style="font-size:10.5px; color:#94a3b8; margin-bottom:3px;">Tüketim (L / 100 km)</div>
                    <input id="etpInpCons" type="text" inputmode="decimal" class="etp-inp" placeholder="Örn: 6.5" />
                </div>
                <div>
                    <div id="etpLblPrice" style="font-size:10.5px; color:#94a3b8; margin-bottom:3px;">Birim Fiyat (₺)</div>
                    <input id="etpInpPrice" type="text" inputmode="decimal" class="etp-inp" placeholder="Örn: 44.5" />
                </div>
                <button type="button" class="etp-hdr-btn" style="height:34px;" data-keep-kb="1" onclick="window.__etpOpenKeyboard(event, 'etpInpCons')">⌨️</button>
            </div>
        </div>

        <div class="etp-cfg-group">
            <div style="font-size:12px; font-weight:900; color:#7dd3fc;">🚨 Hız Limiti Uyarısı</div>
            <div id="etpSpeedChips" style="display:flex; flex-wrap:wrap; gap:5px;"></div>
            <div class="etp-cfg-row" onclick="window.__etpToggleCfg('speedAlertSound')">
                <span style="font-size:12px; font-weight:700;">Limit Aşıldığında Sesli İkaz Tonu</span>
                <span id="etpSwSpdSound" class="etp-sw-pill on">AÇIK</span>
            </div>
        </div>

        <div style="display:flex; justify-content:flex-end; gap:8px;">
            <button type="button" class="etp-hdr-btn" style="height:36px; padding:0 14px;" onclick="window.__etpCloseSettings()">İptal</button>
            <button type="button" class="etp-hdr-btn back-list" style="height:36px; padding:0 16px;" onclick="window.__etpSaveSettings()">💾 Kaydet</button>
        </div>
    </div>
</div>
        """.trimIndent()
    }

    /**
     * Returns the controller as a self-running JavaScript function whose closure holds the state.
     * It exposes window.__etp* handlers for the markup and two hooks for the native side.
     * __onNativeEmbeddedTripTick replaces only state.active and redraws the cockpit, while
     * __onNativeEmbeddedTripFull replaces the whole state. Every action that changes data calls a
     * method on window.SenseysTripBridge and passes its return value to applyFullState, so those
     * bridge methods must return the full dashboard JSON as a string or object.
     * initialDashboardJson must be a valid JSON value, since it is pasted in as a literal.
     */
    fun buildControllerScript(
        initialDashboardJson: String,
        hostKey: String,
        bodyContainerSelector: String,
        listPaneSelector: String,
        defaultToggleLabel: String,
        activeListToggleLabel: String
    ): String {
        // The JSON is pasted into the script as an object literal rather than parsed. Rewriting
        // "</" as "<\/" ensures no "</script>" sequence appears if the text lands inside an HTML
        // script element. Inside JSON strings "\/" reads back as "/", so a location such as a</b
        // still arrives as a</b.
        val safeInitialJson = initialDashboardJson.replace("</", "<\\/")
        // Each value is quoted as a JavaScript string literal. HOST_KEY forms the sessionStorage
        // key senseys_etp_open_<key>, which is senseys_etp_open_radio for "radio" and records
        // whether the pane was open. On the next run of the script in the same tab session, the
        // pane reopens through __etpTogglePane(true).
        val qHostKey = JSONObject.quote(hostKey)
        // BODY_SEL names the element that receives etp-swapped. applySwappedState reads the
        // localStorage key senseys_etp_swapped, where "1" means swapped, at start and after each ⇄
        // press; when no element matches, nothing changes. After a swap, the redraw waits 60 ms so
        // the canvases measure the new layout.
        val qBodySel = JSONObject.quote(bodyContainerSelector)
        // LIST_SEL names the host list that __etpTogglePane hides while the pane is shown and
        // shows again when the pane closes. When both elements exist, they always take opposite
        // etp-hidden states.
        val qListSel = JSONObject.quote(listPaneSelector)
        // syncToggleButtonsUi puts DEFAULT_TOGGLE_LBL into every etp-toggle-btn-hook button while
        // the pane is closed and no trip is recording. While a trip records, it writes live text
        // instead. For example, speed 72 and distance "12,40" give 🟢 72 km/s • 12,40 km, or ☕ Mola
        // • 12,40 km during a break. Both labels are inserted as HTML.
        val qDefLbl = JSONObject.quote(defaultToggleLabel)
        // LIST_TOGGLE_LBL replaces every toggle button's content while the pane is open. In that
        // state the button also gets etp-active-pane, and the recording and break classes are
        // cleared.
        val qListLbl = JSONObject.quote(activeListToggleLabel)
        // At start the script applies the saved swap, renders the initial state, and reopens the
        // pane if the session marks it open. Each render redraws the route canvases at
        // devicePixelRatio. Longitude spans are multiplied by the cosine of the mid latitude, with
        // a floor of 0.25, both spans are floored at 0.0008, and the scale is the smaller fit. For
        // a 200×120 canvas with 18 px padding, spans of 0.0151 and 0.01 give min(164/0.0151,
        // 84/0.01) = 8400 px per degree. The map loads Leaflet only on first use and falls back to
        // the canvas when loading fails. Cancel and delete need a second tap within 3500 ms.
        return """
            (function() {
                var etpState = $safeInitialJson;
                var HOST_KEY = $qHostKey;
                var BODY_SEL = $qBodySel;
                var LIST_SEL = $qListSel;
                var DEFAULT_TOGGLE_LBL = $qDefLbl;
                var LIST_TOGGLE_LBL = $qListLbl;

                var isPaneOpen = false;
                var activeTab = 'cockpit'; // 'cockpit' | 'map' | 'history'
                var mapRenderMode = 'osm'; // 'osm' | 'vector'
                var cancelArmedUntil = 0;
                var deleteArmedUntil = 0;
                var selectedTripId = null;
                var draftCfg = null;

                var leafletLoadStarted = false;
                var liveMap = null;
                var liveLayerGroup = null;
                var liveHeadMarker = null;

                function escHtml(s) {
                    return String(s == null ? '' : s)
                        .replace(/&/g, '&amp;')
                        .replace(/</g, '&lt;')
                        .replace(/>/g, '&gt;')
                        .replace(/"/g, '&quot;');
                }

                function ensureLeafletAssets(cb) {
                    if (typeof window.L !== 'undefined') {
                        if (cb) cb(true);
                        return;
                    }
                    if (!leafletLoadStarted) {
                        leafletLoadStarted = true;
                        var link = document.createElement('link');
                        link.rel = 'stylesheet';
                        link.href = 'https://unpkg.com/leaflet@1.9.4/dist/leaflet.css';
                        document.head.appendChild(link);

                        var scr = document.createElement('script');
                        scr.src = 'https://unpkg.com/leaflet@1.9.4/dist/leaflet.js';
                        scr.async = true;
                        scr.onload = function() { if (cb) cb(true); };
                        scr.onerror = function() { if (cb) cb(false); };
                        document.head.appendChild(scr);
                    } else if (cb) {
                        setTimeout(function() { cb(typeof window.L !== 'undefined'); }, 450);
                    }
                }

                function applySwappedState() {
                    var bodyEl = document.querySelector(BODY_SEL);
                    if (!bodyEl) return;
                    var swapped = false;
                    try { swapped = localStorage.getItem('senseys_etp_swapped') === '1'; } catch (e) {}
                    bodyEl.classList.toggle('etp-swapped', swapped);
                }

                window.__etpToggleSwap = function() {
                    var next = true;
                    try {
                        next = localStorage.getItem('senseys_etp_swapped') !== '1';
                        localStorage.setItem('senseys_etp_swapped', next ? '1' : '0');
                    } catch (e) {}
                    applySwappedState();
                    setTimeout(refreshCanvasesAndMap, 60);
                };

                window.__etpTogglePane = function(forceState) {
                    if (typeof forceState === 'boolean') {
                        isPaneOpen = forceState;
                    } else {
                        isPaneOpen = !isPaneOpen;
                    }
                    try {
                        sessionStorage.setItem('senseys_etp_open_' + HOST_KEY, isPaneOpen ? '1' : '0');
                    } catch (e) {}

                    var listEl = document.querySelector(LIST_SEL);
                    var etpEl = document.getElementById('etpPane');
                    if (listEl) listEl.classList.toggle('etp-hidden', isPaneOpen);
                    if (etpEl) etpEl.classList.toggle('etp-hidden', !isPaneOpen);

                    if (isPaneOpen && window.SenseysTripBridge && typeof window.SenseysTripBridge.getDashboardJson === 'function') {
                        try {
                            applyFullState(window.SenseysTripBridge.getDashboardJson());
                        } catch (e) {}
                    }
                    syncToggleButtonsUi();
                    if (isPaneOpen) {
                        setTimeout(refreshCanvasesAndMap, 40);
                    }
                };

                window.__etpSwitchTab = function(tab) {
                    activeTab = tab || 'cockpit';
                    var cBtn = document.getElementById('etpTabCockpit');
                    var mBtn = document.getElementById('etpTabMap');
                    var hBtn = document.getElementById('etpTabHistory');
                    if (cBtn) cBtn.classList.toggle('active', activeTab === 'cockpit');
                    if (mBtn) mBtn.classList.toggle('active', activeTab === 'map');
                    if (hBtn) hBtn.classList.toggle('active', activeTab === 'history');

                    var vC = document.getElementById('etpViewCockpit');
                    var vM = document.getElementById('etpViewMap');
                    var vH = document.getElementById('etpViewHistory');
                    if (vC) vC.classList.toggle('etp-hidden', activeTab !== 'cockpit');
                    if (vM) vM.classList.toggle('etp-hidden', activeTab !== 'map');
                    if (vH) vH.classList.toggle('etp-hidden', activeTab !== 'history');

                    if (activeTab === 'history' && window.SenseysTripBridge && typeof window.SenseysTripBridge.getDashboardJson === 'function') {
                        try { applyFullState(window.SenseysTripBridge.getDashboardJson()); } catch (e) {}
                    }
                    setTimeout(refreshCanvasesAndMap, 45);
                };

                window.__etpSetMapMode = function(mode) {
                    mapRenderMode = (mode === 'vector') ? 'vector' : 'osm';
                    var bOsm = document.getElementById('etpBtnMapOsm');
                    var bVec = document.getElementById('etpBtnMapVec');
                    if (bOsm) bOsm.classList.toggle('back-list', mapRenderMode === 'osm');
                    if (bVec) bVec.classList.toggle('back-list', mapRenderMode === 'vector');
                    refreshCanvasesAndMap();
                };

                function syncToggleButtonsUi() {
                    var act = (etpState && etpState.active) ? etpState.active : {};
                    var isRec = !!act.isRecording;
                    var onBrk = !!(isRec && act.isOnBreak);
                    var btns = document.querySelectorAll('.etp-toggle-btn-hook');
                    for (var i = 0; i < btns.length; i++) {
                        var btn = btns[i];
                        btn.classList.toggle('etp-active-pane', isPaneOpen);
                        btn.classList.toggle('etp-recording', !isPaneOpen && isRec && !onBrk);
                        btn.classList.toggle('etp-onbreak', !isPaneOpen && isRec && onBrk);
                        if (isPaneOpen) {
                            btn.innerHTML = LIST_TOGGLE_LBL;
                        } else if (isRec) {
                            var spd = act.liveSpeedKmh || 0;
                            var km = act.distanceFormatted || '0,00';
                            if (onBrk) {
                                btn.innerHTML = '<span>☕</span><span>Mola • ' + escHtml(km) + ' km</span>';
                            } else {
                                btn.innerHTML = '<span>🟢</span><span>' + spd + ' km/s • ' + escHtml(km) + ' km</span>';
                            }
                        } else {
                            btn.innerHTML = DEFAULT_TOGGLE_LBL;
                        }
                    }
                }

                function speedColor(spd) {
                    if (spd < 45) return '#38bdf8';
                    if (spd < 85) return '#4ade80';
                    if (spd < 115) return '#fbbf24';
                    return '#fb7185';
                }

                function drawRouteCanvas(canvasId, pts, breaks, emptyMsg) {
                    var canvas = document.getElementById(canvasId);
                    if (!canvas) return;
                    var rect = canvas.getBoundingClientRect();
                    if (rect.width < 10 || rect.height < 10) return;
                    var dpr = window.devicePixelRatio || 1;
                    var w = rect.width;
                    var h = rect.height;
                    canvas.width = Math.round(w * dpr);
                    canvas.height = Math.round(h * dpr);
                    var ctx = canvas.getContext('2d');
                    ctx.scale(dpr, dpr);
                    ctx.clearRect(0, 0, w, h);

                    ctx.strokeStyle = 'rgba(56, 189, 248, 0.08)';
                    ctx.lineWidth = 1;
                    for (var gx = w / 5; gx < w; gx += w / 5) {
                        ctx.beginPath(); ctx.moveTo(gx, 0); ctx.lineTo(gx, h); ctx.stroke();
                    }
                    for (var gy = h / 4; gy < h; gy += h / 4) {
                        ctx.beginPath(); ctx.moveTo(0, gy); ctx.lineTo(w, gy); ctx.stroke();
                    }

                    if (!pts || pts.length < 2) {
                        ctx.fillStyle = '#64748b';
                        ctx.font = '700 11px sans-serif';
                        ctx.textAlign = 'center';
                        var msg = (pts && pts.length === 1)
                            ? '📍 Konum alındı — hareket bekleniyor'
                            : (emptyMsg || 'Sürüş başladığında rota çizilir');
                        ctx.fillText(msg, w / 2, h / 2 + 4);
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
                    var pad = 18;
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
                    ctx.lineWidth = 7;
                    ctx.lineCap = 'round';
                    ctx.lineJoin = 'round';
                    ctx.stroke();

                    ctx.lineWidth = 3;
                    for (var k = 1; k < pts.length; k++) {
                        ctx.beginPath();
                        ctx.moveTo(mx(pts[k - 1].lon), my(pts[k - 1].lat));
                        ctx.lineTo(mx(pts[k].lon), my(pts[k].lat));
                        ctx.strokeStyle = speedColor(pts[k].spd || 0);
                        ctx.stroke();
                    }

                    if (breaks && breaks.length) {
                        for (var b = 0; b < breaks.length; b++) {
                            if (breaks[b].lat || breaks[b].lon) {
                                ctx.beginPath();
                                ctx.arc(mx(breaks[b].lon), my(breaks[b].lat), 4.5, 0, Math.PI * 2);
                                ctx.fillStyle = '#f59e0b';
                                ctx.fill();
                            }
                        }
                    }

                    function pin(x, y, col) {
                        ctx.beginPath();
                        ctx.arc(x, y, 5, 0, Math.PI * 2);
                        ctx.fillStyle = col;
                        ctx.fill();
                        ctx.lineWidth = 1.8;
                        ctx.strokeStyle = '#ffffff';
                        ctx.stroke();
                    }
                    pin(mx(pts[0].lon), my(pts[0].lat), '#22c55e');
                    pin(mx(pts[pts.length - 1].lon), my(pts[pts.length - 1].lat), '#f43f5e');
                }

                function updateLiveMapTab() {
                    if (!isPaneOpen || activeTab !== 'map') return;
                    var act = (etpState && etpState.active) ? etpState.active : {};
                    var pts = (act.isRecording && act.routePoints) ? act.routePoints : [];
                    var mapDiv = document.getElementById('etpLiveLeafletMap');
                    var vecCanvas = document.getElementById('etpFullRouteCanvas');

                    var hudSpd = document.getElementById('etpMapHudSpd');
                    var hudKm = document.getElementById('etpMapHudKm');
                    var fLoc = document.getElementById('etpMapFooterLoc');
                    if (hudSpd) hudSpd.textContent = (act.isRecording ? (act.liveSpeedKmh || 0) : 0) + ' km/s';
                    if (hudKm) hudKm.textContent = (act.isRecording ? (act.distanceFormatted || '0,00') : '0,00') + ' km';
                    if (fLoc) fLoc.textContent = act.isRecording ? ('📍 ' + (act.currentLocation || 'GPS aktif')) : '📡 Sürüş başlatıldığında canlı konum izlenir';

                    if (mapRenderMode === 'vector') {
                        if (mapDiv) mapDiv.classList.add('etp-hidden');
                        if (vecCanvas) {
                            vecCanvas.classList.remove('etp-hidden');
                            drawRouteCanvas('etpFullRouteCanvas', pts, []);
                        }
                        return;
                    }

                    ensureLeafletAssets(function(ok) {
                        if (!ok || typeof window.L === 'undefined') {
                            if (mapDiv) mapDiv.classList.add('etp-hidden');
                            if (vecCanvas) {
                                vecCanvas.classList.remove('etp-hidden');
                                drawRouteCanvas('etpFullRouteCanvas', pts, []);
                            }
                            return;
                        }
                        if (vecCanvas) vecCanvas.classList.add('etp-hidden');
                        if (mapDiv) mapDiv.classList.remove('etp-hidden');

                        if (!liveMap && mapDiv) {
                            liveMap = L.map('etpLiveLeafletMap', { zoomControl: false, attributionControl: false }).setView([39.0, 35.0], 6);
                            L.tileLayer('https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png', { maxZoom: 18 }).addTo(liveMap);
                            liveLayerGroup = L.layerGroup().addTo(liveMap);
                        }
                        if (!liveMap || !liveLayerGroup) return;
                        liveMap.invalidateSize();
                        liveLayerGroup.clearLayers();

                        var latlngs = [];
                        for (var i = 0; i < pts.length; i++) {
                            if (pts[i].lat || pts[i].lon) latlngs.push([pts[i].lat, pts[i].lon]);
                        }
                        if (latlngs.length === 0 && act.currentLat && act.currentLon) {
                            latlngs.push([act.currentLat, act.currentLon]);
                        }

                        if (latlngs.length >= 2) {
                            L.polyline(latlngs, { color: '#00e5ff', weight: 5, opacity: 0.92 }).addTo(liveLayerGroup);
                            L.circleMarker(latlngs[0], { radius: 7, color: '#fff', fillColor: '#22c55e', fillOpacity: 1 }).addTo(liveLayerGroup);
                            var head = latlngs[latlngs.length - 1];
                            liveHeadMarker = L.circleMarker(head, { radius: 8, color: '#fff', fillColor: '#f43f5e', fillOpacity: 1 }).addTo(liveLayerGroup);
                            liveMap.panTo(head, { animate: true });
                            if (liveMap.getZoom() < 13) liveMap.setZoom(14);
                        } else if (latlngs.length === 1) {
                            L.circleMarker(latlngs[0], { radius: 8, color: '#fff', fillColor: '#38bdf8', fillOpacity: 1 }).addTo(liveLayerGroup);
                            liveMap.setView(latlngs[0], 14);
                        }
                    });
                }

                function refreshCanvasesAndMap() {
                    if (!isPaneOpen) return;
                    var act = (etpState && etpState.active) ? etpState.active : {};
                    if (activeTab === 'cockpit') {
                        drawRouteCanvas('etpMiniRouteCanvas', act.isRecording ? (act.routePoints || []) : [], []);
                    } else if (activeTab === 'map') {
                        updateLiveMapTab();
                    }
                }

                function renderActiveCockpit(act) {
                    var isRec = !!(act && act.isRecording);
                    var onBrk = !!(isRec && act.isOnBreak);
                    var isCarWait = !!(isRec && act.isCarExitWait);
                    var isCarExt = !!(isCarWait && act.isCarExitExtended);
                    var cfg = (etpState && etpState.config) ? etpState.config : {};

                    syncToggleButtonsUi();

                    var pill = document.getElementById('etpStatusPill');
                    if (pill) {
                        if (!isRec) {
                            pill.className = 'etp-status-pill';
                            pill.textContent = '⚪ Hazır';
                        } else if (isCarExt) {
                            pill.className = 'etp-status-pill onbreak';
                            pill.textContent = '🚗 Uzun Molada';
                        } else if (isCarWait) {
                            var rem = act.carExitRemainingSec || 0;
                            var rm = Math.floor(rem / 60);
                            var rs = rem % 60;
                            pill.className = 'etp-status-pill onbreak';
                            pill.textContent = '🚗 Oto-Kayıt ' + (rm < 10 ? '0' : '') + rm + ':' + (rs < 10 ? '0' : '') + rs;
                        } else if (onBrk) {
                            pill.className = 'etp-status-pill onbreak';
                            pill.textContent = '☕ Molada';
                        } else {
                            pill.className = 'etp-status-pill driving';
                            pill.textContent = '🟢 Sürüşte';
                        }
                    }

                    var idleBox = document.getElementById('etpIdleBox');
                    var actBox = document.getElementById('etpActiveBox');
                    if (idleBox) idleBox.classList.toggle('etp-hidden', isRec);
                    if (actBox) actBox.classList.toggle('etp-hidden', !isRec);

                    var carBox = document.getElementById('etpCarExitBox');
                    var carTxt = document.getElementById('etpCarExitText');
                    var extBtn = document.getElementById('etpExtendBreakBtn');
                    if (carBox) {
                        carBox.classList.toggle('etp-hidden', !isCarWait);
                        if (isCarWait && carTxt) {
                            carTxt.textContent = isCarExt
                                ? '☕ Uzun Mola aktif — araca dönüldüğünde sürüş kaldığı yerden devam eder.'
                                : '🚗 Araçtan inildi (' + (act.carExitArrivalClock || '--:--') + ') — araca dönülmezse iniş anı varış sayılır.';
                        }
                        if (extBtn) extBtn.classList.toggle('etp-hidden', isCarExt);
                    }

                    var brkBtn = document.getElementById('etpBreakBtn');
                    if (brkBtn) {
                        if (onBrk) {
                            brkBtn.className = 'etp-ctrl-btn etp-btn-resume';
                            brkBtn.textContent = '▶️ DEVAM ET';
                        } else {
                            brkBtn.className = 'etp-ctrl-btn etp-btn-break';
                            brkBtn.textContent = '☕ MOLA VER';
                        }
                    }

                    var limitExceeded = !!(isRec && act.isSpeedLimitExceeded);
                    var spdCard = document.getElementById('etpSpeedCard');
                    var limTag = document.getElementById('etpLimitTag');
                    var spdHdr = document.getElementById('etpSpeedHdr');
                    var limVal = act.speedLimitKmh || cfg.speedLimitKmh || 0;
                    if (spdCard) spdCard.classList.toggle('limit-alert', limitExceeded);
                    if (limTag) limTag.classList.toggle('etp-hidden', !limitExceeded);
                    if (spdHdr) spdHdr.textContent = limVal > 0 ? ('ANLIK HIZ (LİMİT: ' + limVal + ')') : 'ANLIK GPS HIZI';

                    var elSpd = document.getElementById('etpSpeedVal');
                    var elCurLoc = document.getElementById('etpCurLoc');
                    var elStartLoc = document.getElementById('etpStartLoc');
                    var elKm = document.getElementById('etpKmVal');
                    var elElapsed = document.getElementById('etpElapsedSub');
                    var elNet = document.getElementById('etpNetVal');
                    var elNetSub = document.getElementById('etpNetSub');
                    var elBrk = document.getElementById('etpBreakVal');
                    var elBrkSub = document.getElementById('etpBreakSub');
                    var elMaxAvg = document.getElementById('etpMaxAvgVal');
                    var elLimSub = document.getElementById('etpLimitSub');
                    var elEnLbl = document.getElementById('etpEnergyLbl');
                    var elEnVal = document.getElementById('etpEnergyVal');
                    var elEnSub = document.getElementById('etpEnergySub');

                    var isEv = (cfg.energyType === 'ev');
                    if (elEnLbl) elEnLbl.textContent = isEv ? '⚡ ENERJİ & MALİYET' : '⛽ YAKIT & MALİYET';

                    if (!isRec) {
                        if (elSpd) elSpd.textContent = '0';
                        if (elCurLoc) elCurLoc.textContent = '📡 Sürüş başlatılmaya hazır';
                        if (elStartLoc) elStartLoc.textContent = 'Müzik/Radyo/TV kesilmeden arka planda kaydeder';
                        if (elKm) elKm.textContent = '0,00 km';
                        if (elElapsed) elElapsed.textContent = 'Toplam: 00:00:00';
                        if (elNet) elNet.textContent = '00:00:00';
                        if (elNetSub) elNetSub.textContent = 'Molalar hariç';
                        if (elBrk) elBrk.textContent = '00:00:00';
                        if (elBrkSub) elBrkSub.textContent = '0 mola (3 dk+ oto)';
                        if (elMaxAvg) elMaxAvg.textContent = '0 / 0 km/s';
                        if (elLimSub) elLimSub.textContent = limVal > 0 ? ('Limit uyarısı: ' + limVal + ' km/s') : 'En yüksek / Net ort.';
                        if (cfg.consumptionPer100Km > 0) {
                            if (elEnVal) elEnVal.textContent = cfg.consumptionPer100Km + (isEv ? ' kWh/100' : ' L/100');
                            if (elEnSub) elEnSub.textContent = cfg.unitPriceTl > 0 ? ('Birim: ' + cfg.unitPriceTl + ' ₺') : 'Birim fiyat eklemek için dokun';
                        } else {
                            if (elEnVal) elEnVal.textContent = '⚙️ Ayarla';
                            if (elEnSub) elEnSub.textContent = 'Tüketim hesabı için dokun';
                        }
                    } else {
                        if (elSpd) elSpd.textContent = String(act.liveSpeedKmh || 0);
                        if (elCurLoc) elCurLoc.textContent = '📍 ' + (act.currentLocation || 'GPS bekleniyor...');
                        if (elStartLoc) elStartLoc.textContent = '🟢 ' + (act.startLocation || '...') + ' (' + (act.startTimeFormatted || '--:--') + ')';
                        if (elKm) elKm.textContent = (act.distanceFormatted || '0,00') + ' km';
                        if (elElapsed) elElapsed.textContent = 'Toplam: ' + (act.elapsedFormatted || '00:00:00');
                        if (elNet) elNet.textContent = act.netDrivingFormatted || '00:00:00';
                        if (elNetSub) {
                            var cMin = act.continuousDriveMin || 0;
                            elNetSub.textContent = cMin >= 15 ? ('Kesintisiz: ' + cMin + ' dk') : 'Molalar hariç';
                        }
                        if (elBrk) elBrk.textContent = act.totalBreakFormatted || '00:00:00';
                        if (elBrkSub) {
                            var bCnt = act.breakCount || 0;
                            elBrkSub.textContent = onBrk
                                ? ('Aktif mola: ' + (act.currentBreakFormatted || '00:00:00'))
                                : (bCnt + ' mola kaydedildi');
                        }
                        if (elMaxAvg) elMaxAvg.textContent = (act.maxSpeedKmh || 0) + ' / ' + (act.avgDrivingSpeedKmh || 0) + ' km/s';
                        if (elLimSub) elLimSub.textContent = limVal > 0 ? ('Limit: ' + limVal + ' km/s') : 'En yüksek / Net ort.';
                        if (act.hasEnergyCalc) {
                            if (elEnVal) elEnVal.textContent = act.estimatedCostFormatted ? act.estimatedCostFormatted : act.estimatedEnergyFormatted;
                            if (elEnSub) elEnSub.textContent = act.estimatedCostFormatted ? ('Tüketim: ' + act.estimatedEnergyFormatted) : 'Tahmini tüketim';
                        } else {
                            if (elEnVal) elEnVal.textContent = '⚙️ Ayarla';
                            if (elEnSub) elEnSub.textContent = 'Tüketim hesabı için dokun';
                        }
                    }

                    if (isPaneOpen) {
                        if (activeTab === 'cockpit') {
                            drawRouteCanvas('etpMiniRouteCanvas', isRec ? (act.routePoints || []) : [], []);
                        } else if (activeTab === 'map') {
                            updateLiveMapTab();
                        }
                    }
                }

                function renderHistoryTab() {
                    var trips = (etpState && etpState.trips) ? etpState.trips : [];
                    var stats = (etpState && etpState.stats) ? etpState.stats : {};
                    var cntBadge = document.getElementById('etpHistoryCount');
                    if (cntBadge) cntBadge.textContent = String(trips.length);

                    var sCnt = document.getElementById('etpSumCount');
                    var sKm = document.getElementById('etpSumKm');
                    var sDrv = document.getElementById('etpSumDrive');
                    if (sCnt) sCnt.textContent = String(stats.tripCount || trips.length);
                    if (sKm) sKm.textContent = (stats.totalKmFormatted || '0') + ' km';
                    if (sDrv) sDrv.textContent = stats.totalDriveFormatted || '0 dk';

                    var listEl = document.getElementById('etpHistoryList');
                    if (!listEl) return;
                    if (!trips.length) {
                        listEl.innerHTML = '<div class="etp-empty">🧭 Henüz kayıtlı seyahat yok.<br/>Kokpit sekmesinden sürüş başlattığınızda tamamlanan yolculuklar burada listelenir.</div>';
                        return;
                    }
                    var html = '';
                    for (var i = 0; i < trips.length; i++) {
                        var t = trips[i];
                        var brkTxt = (t.breakCount > 0) ? ('☕ ' + t.breakCount + ' mola') : '☕ Mola yok';
                        var enChip = t.hasEnergyCalc ? ('<span class="etp-chip" style="color:#5eead4;">⛽ ' + escHtml(t.energySummaryFormatted) + '</span>') : '';
                        html += '<div class="etp-trip-card" onclick="window.__etpOpenDetail(' + escHtml(JSON.stringify(String(t.id))) + ')">' +
                            '<div class="etp-trip-top">' +
                                '<span class="etp-trip-date">📅 ' + escHtml(t.dateFormatted) + ' • ' + escHtml(t.startClock) + '➔' + escHtml(t.endClock) + '</span>' +
                                '<span class="etp-trip-km">' + escHtml(t.distanceFormatted) + ' km</span>' +
                            '</div>' +
                            '<div class="etp-trip-route">🟢 ' + escHtml(t.startLocation) + ' ➔ 🏁 ' + escHtml(t.endLocation) + '</div>' +
                            '<div class="etp-trip-chips">' +
                                '<span class="etp-chip">⏱️ ' + escHtml(t.netDrivingShort) + '</span>' +
                                '<span class="etp-chip">' + escHtml(brkTxt) + '</span>' +
                                '<span class="etp-chip">🚀 ' + (t.maxSpeedInt || 0) + ' / ' + (t.avgDrivingInt || 0) + ' km/s</span>' +
                                enChip +
                            '</div>' +
                        '</div>';
                    }
                    listEl.innerHTML = html;
                }

                function findTripById(id) {
                    var trips = (etpState && etpState.trips) ? etpState.trips : [];
                    for (var i = 0; i < trips.length; i++) {
                        if (trips[i].id === id) return trips[i];
                    }
                    return null;
                }

                function applyFullState(raw) {
                    if (!raw) return;
                    try {
                        etpState = (typeof raw === 'string') ? JSON.parse(raw) : raw;
                    } catch (e) {
                        return;
                    }
                    renderActiveCockpit((etpState && etpState.active) ? etpState.active : { isRecording: false });
                    renderHistoryTab();
                    if (etpState && etpState.justFinishedTripId) {
                        window.__etpOpenDetail(etpState.justFinishedTripId);
                    }
                }

                // --- Aksiyonlar ---
                window.__etpStartTrip = function() {
                    if (window.SenseysTripBridge) applyFullState(window.SenseysTripBridge.startTrip());
                };
                window.__etpToggleBreak = function() {
                    if (window.SenseysTripBridge) applyFullState(window.SenseysTripBridge.toggleBreak());
                };
                window.__etpExtendCarExitBreak = function() {
                    if (window.SenseysTripBridge && typeof window.SenseysTripBridge.extendCarExitBreak === 'function') {
                        applyFullState(window.SenseysTripBridge.extendCarExitBreak());
                    }
                };
                window.__etpFinishTrip = function() {
                    if (window.SenseysTripBridge) applyFullState(window.SenseysTripBridge.finishTrip());
                };
                window.__etpCancelTrip = function() {
                    var now = Date.now();
                    var btn = document.getElementById('etpCancelBtn');
                    if (now > cancelArmedUntil) {
                        cancelArmedUntil = now + 3500;
                        if (btn) btn.textContent = '⚠️?';
                        setTimeout(function() {
                            if (Date.now() > cancelArmedUntil && btn) btn.textContent = '🗑️';
                        }, 3600);
                        return;
                    }
                    cancelArmedUntil = 0;
                    if (btn) btn.textContent = '🗑️';
                    if (window.SenseysTripBridge) applyFullState(window.SenseysTripBridge.cancelTrip());
                };

                // --- Detay Modalı ---
                window.__etpOpenDetail = function(tripId) {
                    var t = findTripById(tripId);
                    if (!t) return;
                    selectedTripId = t.id;
                    deleteArmedUntil = 0;
                    var dBtn = document.getElementById('etpMdlDelBtn');
                    if (dBtn) dBtn.textContent = '🗑️ Sil';

                    document.getElementById('etpMdlDate').textContent = (t.dateFormatted || '') + ' • ' + (t.startClock || '') + ' ➔ ' + (t.endClock || '');
                    document.getElementById('etpMdlRoute').textContent = (t.startLocation || '') + ' ➔ ' + (t.endLocation || '');
                    document.getElementById('etpMdlKm').textContent = (t.distanceFormatted || '0') + ' km';
                    document.getElementById('etpMdlNet').textContent = t.netDrivingShort || '0 dk';
                    document.getElementById('etpMdlBrk').textContent = (t.breakCount > 0) ? (t.breakCount + ' (' + t.totalBreakShort + ')') : 'Mola Yok';
                    document.getElementById('etpMdlMax').textContent = (t.maxSpeedInt || 0) + ' km/s';
                    document.getElementById('etpMdlAvg').textContent = (t.avgDrivingInt || 0) + ' km/s';
                    document.getElementById('etpMdlEnergy').textContent = t.hasEnergyCalc ? (t.estimatedCostFormatted || t.estimatedEnergyFormatted) : '—';
                    document.getElementById('etpMdlNoteInp').value = t.customNote || '';

                    var wps = t.routeWaypoints || [];
                    document.getElementById('etpMdlWaypoints').textContent = wps.length > 1
                        ? ('🗺️ Güzergah: ' + wps.join(' ➔ '))
                        : ('🟢 ' + (t.startLocation || '') + ' ➔ 🏁 ' + (t.endLocation || ''));

                    document.getElementById('etpDetailModal').classList.add('open');
                    setTimeout(function() {
                        drawRouteCanvas('etpDetailCanvas', t.routePoints || [], t.breaks || [], 'Kısa mesafe kaydı');
                    }, 50);
                };

                window.__etpCloseDetailModal = function() {
                    selectedTripId = null;
                    var m = document.getElementById('etpDetailModal');
                    if (m) m.classList.remove('open');
                };

                window.__etpSaveNote = function() {
                    if (!selectedTripId || !window.SenseysTripBridge) return;
                    var note = (document.getElementById('etpMdlNoteInp').value || '').trim();
                    applyFullState(window.SenseysTripBridge.saveTripNote(selectedTripId, note));
                };
                window.__etpShareCard = function() {
                    if (selectedTripId && window.SenseysTripBridge) window.SenseysTripBridge.shareTripCard(selectedTripId);
                };
                window.__etpShareText = function() {
                    if (selectedTripId && window.SenseysTripBridge) window.SenseysTripBridge.shareTripText(selectedTripId);
                };
                window.__etpExportGpx = function() {
                    if (selectedTripId && window.SenseysTripBridge && window.SenseysTripBridge.exportTripGpx) {
                        window.SenseysTripBridge.exportTripGpx(selectedTripId);
                    }
                };
                window.__etpDeleteModalTrip = function() {
                    if (!selectedTripId || !window.SenseysTripBridge) return;
                    var now = Date.now();
                    var btn = document.getElementById('etpMdlDelBtn');
                    if (now > deleteArmedUntil) {
                        deleteArmedUntil = now + 3500;
                        if (btn) btn.textContent = '⚠️ Onayla';
                        return;
                    }
                    var id = selectedTripId;
                    window.__etpCloseDetailModal();
                    applyFullState(window.SenseysTripBridge.deleteTrip(id));
                };
                window.__etpExportJson = function() {
                    if (window.SenseysTripBridge && window.SenseysTripBridge.exportBackupJson) window.SenseysTripBridge.exportBackupJson();
                };
                window.__etpExportCsv = function() {
                    if (window.SenseysTripBridge && window.SenseysTripBridge.exportTripsCsv) window.SenseysTripBridge.exportTripsCsv('all');
                };

                // --- Ayarlar Modalı ---
                function renderDraftSettingsUi() {
                    if (!draftCfg) return;
                    function setSw(id, on) {
                        var el = document.getElementById(id);
                        if (!el) return;
                        el.className = 'etp-sw-pill' + (on ? ' on' : '');
                        el.textContent = on ? 'AÇIK' : 'KAPALI';
                    }
                    setSw('etpSwAutoCar', !!draftCfg.autoStartOnCarConnect);
                    setSw('etpSwAutoSpd', !!draftCfg.autoStartOnSpeed15);
                    setSw('etpSwSpdSound', draftCfg.speedAlertSound !== false);

                    var isEv = draftCfg.energyType === 'ev';
                    document.getElementById('etpBtnFuel').classList.toggle('back-list', !isEv);
                    document.getElementById('etpBtnEv').classList.toggle('back-list', isEv);
                    document.getElementById('etpLblCons').textContent = isEv ? 'Tüketim (kWh / 100 km)' : 'Tüketim (L / 100 km)';
                    document.getElementById('etpLblPrice').textContent = isEv ? 'Birim Fiyat (₺ / kWh)' : 'Birim Fiyat (₺ / L)';

                    var presets = [0, 50, 70, 90, 110, 120, 130, 140];
                    var row = document.getElementById('etpSpeedChips');
                    if (row) {
                        var h = '';
                        for (var i = 0; i < presets.length; i++) {
                            var p = presets[i];
                            var actCls = (draftCfg.speedLimitKmh === p) ? ' back-list' : '';
                            var lbl = (p === 0) ? 'Kapalı' : (p + ' km/s');
                            h += '<button type="button" class="etp-hdr-btn' + actCls + '" onclick="window.__etpSetSpeedLimit(' + p + ')">' + lbl + '</button>';
                        }
                        row.innerHTML = h;
                    }
                }

                window.__etpOpenSettings = function() {
                    var c = (etpState && etpState.config) ? etpState.config : {};
                    draftCfg = {
                        autoStartOnCarConnect: !!c.autoStartOnCarConnect,
                        autoStartOnSpeed15: !!c.autoStartOnSpeed15,
                        energyType: c.energyType === 'ev' ? 'ev' : 'fuel',
                        consumptionPer100Km: c.consumptionPer100Km || 0,
                        unitPriceTl: c.unitPriceTl || 0,
                        speedLimitKmh: c.speedLimitKmh || 0,
                        speedAlertSound: c.speedAlertSound !== false,
                        fatigueVoiceReminder: c.fatigueVoiceReminder !== false
                    };
                    document.getElementById('etpInpCons').value = draftCfg.consumptionPer100Km > 0 ? String(draftCfg.consumptionPer100Km) : '';
                    document.getElementById('etpInpPrice').value = draftCfg.unitPriceTl > 0 ? String(draftCfg.unitPriceTl) : '';
                    renderDraftSettingsUi();
                    document.getElementById('etpSettingsModal').classList.add('open');
                };
                window.__etpCloseSettings = function() {
                    var m = document.getElementById('etpSettingsModal');
                    if (m) m.classList.remove('open');
                };
                window.__etpToggleCfg = function(key) {
                    if (!draftCfg) return;
                    draftCfg[key] = !draftCfg[key];
                    renderDraftSettingsUi();
                };
                window.__etpSetEnergyType = function(type) {
                    if (!draftCfg) return;
                    draftCfg.energyType = (type === 'ev') ? 'ev' : 'fuel';
                    renderDraftSettingsUi();
                };
                window.__etpSetSpeedLimit = function(val) {
                    if (!draftCfg) return;
                    draftCfg.speedLimitKmh = val;
                    renderDraftSettingsUi();
                };
                window.__etpSaveSettings = function() {
                    if (!draftCfg) return;
                    var rawC = String(document.getElementById('etpInpCons').value || '').replace(',', '.').trim();
                    var rawP = String(document.getElementById('etpInpPrice').value || '').replace(',', '.').trim();
                    var cVal = parseFloat(rawC);
                    var pVal = parseFloat(rawP);
                    draftCfg.consumptionPer100Km = (!isNaN(cVal) && cVal >= 0) ? cVal : 0;
                    draftCfg.unitPriceTl = (!isNaN(pVal) && pVal >= 0) ? pVal : 0;
                    window.__etpCloseSettings();
                    if (window.SenseysTripBridge && window.SenseysTripBridge.saveTripConfig) {
                        applyFullState(window.SenseysTripBridge.saveTripConfig(JSON.stringify(draftCfg)));
                    }
                };
                window.__etpOpenKeyboard = function(ev, inpId) {
                    if (ev && ev.stopPropagation) ev.stopPropagation();
                    var inp = document.getElementById(inpId);
                    if (inp) {
                        try { inp.focus(); } catch (e) {}
                        window.__senseysLastInput = inp;
                    }
                    if (window.SenseysTripBridge && window.SenseysTripBridge.openInAppKeyboard) {
                        window.SenseysTripBridge.openInAppKeyboard();
                    }
                };

                // --- Native Canlı Veri Kancaları ---
                window.__onNativeEmbeddedTripTick = function(activeJsonStr) {
                    try {
                        var act = (typeof activeJsonStr === 'string') ? JSON.parse(activeJsonStr) : activeJsonStr;
                        if (!etpState) etpState = {};
                        etpState.active = act;
                        renderActiveCockpit(act);
                    } catch (e) {}
                };

                window.__onNativeEmbeddedTripFull = function(fullJsonStr) {
                    applyFullState(fullJsonStr);
                };

                window.addEventListener('resize', function() {
                    if (isPaneOpen) refreshCanvasesAndMap();
                });

                applySwappedState();
                applyFullState(etpState);
                try {
                    if (sessionStorage.getItem('senseys_etp_open_' + HOST_KEY) === '1') {
                        window.__etpTogglePane(true);
                    }
                } catch (e) {}
            })();
        """.trimIndent()
    }
}
