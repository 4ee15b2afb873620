/*
 * The HTML of the senseys://music, senseys://radio and senseys://livetv pages, in plain form.
 * Each page calls its bridge (SenseysMusicBridge, SenseysRadioBridge, SenseysIptvBridge) and
 * defines the callbacks through which the native side reports back.
 */
package com.melnodor.senseysbrowser

object HubPages {

    private const val HEAD = """<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<style>body{background:#121212;color:#fff;font-family:sans-serif;margin:8px}button{color:#fff;background:#4527A0;border:0;margin:4px;padding:12px;border-radius:8px}
input{padding:10px;margin:4px;width:50%}.row{padding:10px;border-bottom:1px solid #333}.on{background:#00695C}.err{color:#FF8A80}</style></head><body>"""

    fun buildMusicHtml(): String = HEAD + """
<input id="q" placeholder="Ara" onfocus="M.openKeyboard()" oninput="render()">
<button onclick="M.loadLibraryAsync(true)">Yeniden tara</button><button onclick="M.requestPermission()">İzin ver</button><button onclick="M.pickFolder()">Klasör ekle</button>
<div id="now">Çalmıyor</div><img id="art" width="96" height="96" alt="">
<div><button onclick="M.prevAction()">Önceki</button><button id="pp" onclick="M.togglePlayPauseAction()">Çal/Duraklat</button><button onclick="M.nextAction()">Sonraki</button>
<button id="sh" onclick="this.textContent='Karışık: '+M.toggleShuffleAction()">Karışık</button><button id="rp" onclick="this.textContent='Tekrar: '+M.cycleRepeatAction()">Tekrar</button>
<button onclick="M.stopMusicAction()">Durdur</button><button id="vis" onclick="this.textContent='Spektrum: '+M.toggleVisualizerAction()">Spektrum</button>
<button onclick="M.playAllTracks('',true,true)">Tümü karışık</button><button onclick="M.playFavoriteTracks('')">Favoriler</button></div>
<input id="seek" type="range" min="0" max="1000" value="0" style="width:90%" onchange="M.seekToAction(Math.round(this.value*dur/1000))">
<canvas id="spec" width="480" height="60"></canvas><div id="folders"></div><div id="tracks"></div>
<script>
var M=window.SenseysMusicBridge, lib={tracks:[],folders:[]}, dur=0, folder='';
function esc(t){var d=document.createElement('div');d.textContent=t||'';return d.innerHTML;}
function render(){
 var q=document.getElementById('q').value.toLowerCase(), f=document.getElementById('folders'), t=document.getElementById('tracks');
 f.innerHTML='';(lib.folders||[]).forEach(function(x){var b=document.createElement('button');b.textContent=x.name+' ('+x.count+')';if(x.id===folder)b.className='on';
  b.onclick=function(){folder=x.id;render();};f.appendChild(b);
  if(x.isCustom){var r=document.createElement('button');r.textContent='Kaldır';r.onclick=function(){M.removeCustomFolder(x.safUri);};f.appendChild(r);}});
 t.innerHTML='';(lib.tracks||[]).filter(function(x){return (!folder||x.folderId===folder)&&(x.title+' '+x.artist).toLowerCase().indexOf(q)>=0;}).forEach(function(x){
  var d=document.createElement('div');d.className='row';d.innerHTML=esc(x.title)+' — '+esc(x.artist)+' <button class="fv">'+(x.fav?'★':'☆')+'</button>';
  d.onclick=function(){ if(folder) M.playFolderTracks(folder,x.id,false,false); else M.playAllTracks(x.id,false,false); };
  d.querySelector('.fv').onclick=function(e){e.stopPropagation();x.fav=M.toggleFavoriteAction(x.id);render();};t.appendChild(d);});
}
window.__onLocalMusicLibraryLoaded=function(s){lib=JSON.parse(s);if(lib.autoSelectFolderId)folder=lib.autoSelectFolderId;render();};
window.__onLocalMusicStateUpdated=function(s){var st=JSON.parse(s),c=st.currentTrack;document.getElementById('now').textContent=c?((st.isPlaying?'Çalıyor: ':'Duraklatıldı: ')+c.title+' — '+c.artist):'Çalmıyor';
 if(c)document.getElementById('art').src=c.art;dur=st.durMs||0;};
window.__onLocalMusicProgress=function(p,d,playing){dur=d;if(d>0)document.getElementById('seek').value=Math.round(p*1000/d);};
window.__onLocalMusicSpectrum=function(bands,bass){var c=document.getElementById('spec').getContext('2d');c.clearRect(0,0,480,60);c.fillStyle='#26A69A';
 bands.forEach(function(v,i){var h=Math.min(60,v*60);c.fillRect(i*20,60-h,16,h);});};
window.__onTrackDurationsResolved=function(s){var m=JSON.parse(s);(lib.tracks||[]).forEach(function(x){if(m[x.id])x.durMs=m[x.id];});};
window.__onMusicHostVisibilityChanged=function(v){document.body.style.opacity=v?1:0.6;};
document.getElementById('vis').textContent='Spektrum: '+M.setVisualizerEnabledAction(M.isVisualizerEnabledAction());
document.getElementById('pp').textContent=M.isMusicPlayingNow()?'Duraklat':'Çal';
M.loadLibraryAsync(false);
</script></body></html>"""

    fun buildRadioHtml(stationsJson: String): String = HEAD + """
<div class="app-shell"><div class="player-panel"><div id="station">—</div><div id="status"></div>
<button onclick="R.prevStation()">Önceki</button><button onclick="R.togglePlayPause()">Çal/Duraklat</button><button onclick="R.pause()">Duraklat</button>
<button onclick="R.resume()">Devam</button><button onclick="R.nextStation()">Sonraki</button></div>
<div class="list-panel" id="list"></div></div>
<script>
var R=window.SenseysRadioBridge, stations=$stationsJson;
var l=document.getElementById('list');
stations.forEach(function(s){var d=document.createElement('div');d.className='row';d.id='st_'+s.id;d.textContent=s.name+' — '+(s.desc||'');
 d.onclick=function(){R.playStation(JSON.stringify(s));};l.appendChild(d);});
window.__onNativeRadioStateChanged=function(j){var s=JSON.parse(j);document.getElementById('station').textContent=s.stationName||'—';
 document.getElementById('status').textContent=(s.isPlaying?'▶ ':'❚❚ ')+(s.subText||'');
 stations.forEach(function(x){var e=document.getElementById('st_'+x.id);if(e)e.className=x.id===s.stationId?'row on':'row';});};
window.__onNativeRadioStateChanged(R.getState());
</script></body></html>"""

    fun buildLiveTvHtml(): String = HEAD + """
<input id="url" placeholder="Oynatma listesi adresi (M3U veya player_api.php)"><button onclick="load()">Yükle</button>
<div id="msg"></div><video id="v" controls autoplay style="width:100%;max-height:50vh;background:#000"></video><div id="list"></div>
<script>
var T=window.SenseysIptvBridge;
document.getElementById('url').value=T.getDefaultIptvUrl();
function load(){document.getElementById('msg').textContent='Yükleniyor...';T.fetchIptvPlaylist(document.getElementById('url').value);}
window.__onNativeIptvLoaded=function(p){var d=p?JSON.parse(p):{};var l=document.getElementById('list');l.innerHTML='';
 var m=document.getElementById('msg');m.className=d.error?'err':'';m.textContent=d.error||((d.channels||[]).length+' kanal');
 var group=null;(d.channels||[]).forEach(function(c){if(c.rawGroup!==group){group=c.rawGroup;var h=document.createElement('h3');h.textContent=group||'';l.appendChild(h);}
  var r=document.createElement('div');r.className='row';r.textContent=c.name;r.onclick=function(){var v=document.getElementById('v'),raw=(c.streams||[]).filter(function(u){return u.indexOf('http://127.0.0.1')!==0;})[0];v.src=T.getProxyStreamUrl(raw||'');v.play();};l.appendChild(r);});};
</script></body></html>"""
}
