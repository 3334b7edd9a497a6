/*
 * Holds three JavaScript programs as Kotlin string constants, for the WebView code to evaluate.
 * SCRIPT installs once per top window and exposes window.__dalmetixRemote(action, x, y) as its
 * single entry point. FRAME_HOOK runs inside each player frame. It reports streams, captions,
 * progress and the playing and paused states two ways: to the Dalmetix bridge when one exists, and
 * to parent.postMessage, which SCRIPT's message listener forwards to the bridge. VIDFAST is pasted
 * into FRAME_HOOK through the $VIDFAST template, so its functions share the hook's scope; for
 * example, reportStream calls vidfastReady. State between calls and across frames lives in
 * window.__dalmetix* globals.
 */
package com.dalmetix.mobile.player

/**
 * PlayerJs — JavaScript evaluated inside the player WebViews, kept apart from
 * the Kotlin logic: SCRIPT is the top-page injection (ad stripping, playback,
 * fullscreen and control-chrome handling), FRAME_HOOK runs inside player frames
 * (stream and caption capture, pause/resume tracking), HARVEST_CAPTIONS collects
 * subtitle track URLs as a JSON list.
 */
object PlayerJs {

    /**
     * Each __dalmetixRemote call first injects the CSS and strips ads in the top document and in
     * every same-origin iframe it can read, then dispatches on the action. 'play' returns
     * 'paused', 'playing', 'started' or false. 'box' returns the first video's centre and the
     * viewport, for example "200,213,1080,720" for a 400x225 video at left 0, top 100 (the 212.5
     * rounds up), or '' below 8px. 'seek' clamps to duration minus 0.5. Activity restarts a 3000
     * ms timer that then adds the dalmetix-idle class the CSS uses to hide controls. Progress is
     * reported only after playback has started, for videos of 8 seconds or longer, once 8 seconds
     * have played or 95% is reached.
     */
    const val SCRIPT = """
            (function(){
              if (window.__dalmetixReady) return true;
              window.__dalmetixReady = true;
              var SKIN = 'iframe[src*="doubleclick"],iframe[src*="googlesyndication"],iframe[src*="googleadservices"],iframe[src*="imasdk"],iframe[src*="adnxs"],iframe[src*="popads"],iframe[src*="propeller"],iframe[src*="exoclick"],iframe[src*="adsterra"],iframe[src*="clickadu"],iframe[src*="lazada"],iframe[src*="shopee"],iframe[src*="adsco"],iframe[src*="shein"],iframe[src*="temu"],iframe[src*="facebook"],iframe[id*="google_ads"],ins.adsbygoogle,.adsbygoogle,.ad-container,.ad-overlay,.ad-banner,.video-ads,.ytp-ad-module,.jw-plugin-sharing,.ima-ad-container,.fb-like,#fb-root,[id^="ad-"],[id*="adsbox"],[class*="popunder"],[class*="pop-under"],[class*="facebook"]{display:none!important;visibility:hidden!important;pointer-events:none!important;width:0!important;height:0!important;}'
                + 'html.dalmetix-idle media-controls,html.dalmetix-idle media-controls-group,html.dalmetix-idle .vds-controls,html.dalmetix-idle .vds-controls-group,html.dalmetix-idle [data-media-controls],html.dalmetix-idle .plyr__controls,html.dalmetix-idle .plyr__control-bar,html.dalmetix-idle .jw-controls,html.dalmetix-idle .jw-controlbar,html.dalmetix-idle .jw-settings-menu,html.dalmetix-idle .vjs-control-bar,html.dalmetix-idle .vp-controls,html.dalmetix-idle .shaka-controls-container,html.dalmetix-idle .art-controls,html.dalmetix-idle .art-bottom,html.dalmetix-idle .dplayer-controller,html.dalmetix-idle .xgplayer-controls,html.dalmetix-idle .fluid_controls,html.dalmetix-idle .clappr-controls{opacity:0!important;visibility:hidden!important;pointer-events:none!important;transition:opacity .2s ease!important;}'
                + 'html.dalmetix-fs,html.dalmetix-fs body{margin:0!important;padding:0!important;width:100%!important;height:100%!important;overflow:hidden!important;background:#000!important;}'
                + 'html.dalmetix-fs video,html.dalmetix-fs media-player,html.dalmetix-fs .jwplayer,html.dalmetix-fs .video-js,html.dalmetix-fs .plyr,html.dalmetix-fs .artplayer,html.dalmetix-fs .dplayer{position:fixed!important;inset:0!important;width:100vw!important;height:100vh!important;max-width:none!important;max-height:none!important;object-fit:contain!important;background:#000!important;z-index:1!important;}';
              try { window.open = function(){ return null; }; } catch(e) {}
              try {
                document.addEventListener('click', function(e){
                  var node = e.target;
                  while (node && node.tagName !== 'A') node = node.parentElement;
                  if (!node) return;
                  var href = (node.getAttribute('href') || '').toLowerCase();
                  var host = '';
                  try { host = (node.hostname || '').toLowerCase(); } catch (err) {}
                  var offsite = node.target === '_blank' || /trip\.com|ctrip\.com|booking\.com|agoda\.com|kayak\.com|expedia\.com|lazada|shopee|temu|shein|tokopedia|aliexpress|doubleclick|googleadservices|googlesyndication|adsco|popads/.test(href + ' ' + host);
                  if (offsite) {
                    e.preventDefault();
                    e.stopPropagation();
                  }
                }, true);
              } catch(e) {}
              function docs(){
                var list = [document];
                Array.prototype.slice.call(document.querySelectorAll('iframe')).forEach(function(frame){
                  try {
                    var doc = frame.contentDocument || (frame.contentWindow && frame.contentWindow.document);
                    if (doc) list.push(doc);
                  } catch(e) {}
                });
                return list;
              }
              function injectCss(doc){
                if (!doc || doc.getElementById('dalmetix-skin')) return;
                var style = doc.createElement('style');
                style.id = 'dalmetix-skin';
                style.textContent = SKIN;
                (doc.head || doc.documentElement).appendChild(style);
              }
              function skipPlayers(win){
                win = win || window;
                try {
                  if (typeof win.jwplayer === 'function') {
                    var player = win.jwplayer();
                    try { if (player && player.skipAd) player.skipAd(); } catch(e) {}
                    try { if (player && player.skipAdBreak) player.skipAdBreak(); } catch(e) {}
                  }
                } catch(e) {}
                try {
                  if (win.videojs && win.videojs.getAllPlayers) {
                    win.videojs.getAllPlayers().forEach(function(p){
                      try { if (p.ima && p.ima.getAdsManager) p.ima.getAdsManager().skip(); } catch(e) {}
                      try { if (p.ads && p.ads.skip) p.ads.skip(); } catch(e) {}
                      try { if (p.ads && p.ads.endLinearAdMode) p.ads.endLinearAdMode(); } catch(e) {}
                    });
                  }
                } catch(e) {}
              }
              function isSkipLabel(t){
                if (!t) return false;
                if (t.indexOf('skip ad') >= 0 || t.indexOf('skip ads') >= 0) return true;
                if (t.indexOf('skip intro') >= 0 || t.indexOf('skip recap') >= 0) return true;
                if (t === 'skip' || t === 'skip now' || t === 'skipad') return true;
                if (t.indexOf('close ad') >= 0 || t === 'close ads') return true;
                return false;
              }
              function stripAds(doc){
                if (!doc) return;
                try {
                  skipPlayers(doc.defaultView || window);
                  Array.prototype.slice.call(doc.querySelectorAll('iframe')).forEach(function(frame){
                    var src = (frame.getAttribute('src')||'').toLowerCase();
                    var r = {width:0,height:0};
                    try { r = frame.getBoundingClientRect(); } catch(e) {}
                    var tiny = r.width < 8 && r.height < 8;
                    var player = /vidsrc|cloudnestra|cloudorchestra|jwplayer|jwpcdn|jwplatform|youtube|rabbitstream|megacloud/.test(src);
                    var ad = /doubleclick|googlesyndication|googleadservices|imasdk|adnxs|popads|propeller|exoclick|adsterra|clickadu|juicyads|hilltopads|highperformanceformat|lazada|shopee|temu|shein|adsco/.test(src);
                    var foreign = !player && src && r.width >= 80 && r.height >= 80;
                    if (tiny || ad || foreign) {
                      try { frame.remove(); } catch(e) { frame.style.setProperty('display','none','important'); }
                    }
                  });
                  var skipSel = 'button,[role="button"],a,.ytp-ad-skip-button,.jw-skip,.jw-skip-button,.vjs-skip-waiting,.ima-skip-button,[class*="skip"]';
                  Array.prototype.forEach.call(doc.querySelectorAll(skipSel), function(el){
                    var t = ((el.innerText||'')+' '+(el.getAttribute('aria-label')||'')+' '+(el.getAttribute('title')||'')+' '+(el.className||'')).replace(/\s+/g,' ').trim().toLowerCase();
                    if (isSkipLabel(t) || /jw-skip|ima-skip|ytp-ad-skip|vjs-skip/.test(t)) {
                      try { el.click(); } catch(e) {}
                    }
                  });
                } catch(e) {}
              }
              function videos(){
                var list = [];
                docs().forEach(function(doc){
                  try { list = list.concat(Array.prototype.slice.call(doc.querySelectorAll('video'))); } catch(e) {}
                });
                return list;
              }
              function skip(el){
                var t = ((el.getAttribute('aria-label')||'')+' '+(el.getAttribute('title')||'')+' '+(el.className||'')+' '+(el.id||'')+' '+(el.textContent||'')).toLowerCase();
                if (t.indexOf('download') >= 0) return true;
                if (t.indexOf('chromecast') >= 0 || t.indexOf('airplay') >= 0) return true;
                if (t.indexOf('share') >= 0 || t.indexOf('popup') >= 0 || t.indexOf('pop-out') >= 0) return true;
                if (t.indexOf('translate') >= 0 || t.indexOf('sliders') >= 0 || t.indexOf('equalizer') >= 0) return true;
                if (t.indexOf('server') >= 0 || t.indexOf('source') >= 0 || t.indexOf('filter') >= 0) return true;
                if (t.indexOf('picture in picture') >= 0 || t.indexOf('picture-in-picture') >= 0) return true;
                return false;
              }
              function hover(x, y){
                var ev = new MouseEvent('mousemove', {bubbles:true, cancelable:true, clientX:x, clientY:y, view:window});
                try { document.dispatchEvent(ev); document.documentElement.dispatchEvent(ev); } catch(e) {}
                videos().forEach(function(video){
                  try { video.dispatchEvent(ev); } catch(e) {}
                });
                docs().forEach(function(doc){
                  try {
                    var win = doc.defaultView || window;
                    var local = new MouseEvent('mousemove', {bubbles:true, cancelable:true, clientX:x, clientY:y, view:win});
                    doc.dispatchEvent(local);
                    if (doc.documentElement) doc.documentElement.dispatchEvent(local);
                  } catch(e) {}
                });
              }
              function clickPlayUi(){
                if (isPlaying()) return false;
                var best = null;
                var bestScore = 0;
                var vw = window.innerWidth || 1;
                var vh = window.innerHeight || 1;
                var sel = 'button,[role="button"],[class*="play" i],[id*="play" i],[aria-label*="play" i],svg,a';
                docs().forEach(function(doc){
                  try {
                    Array.prototype.forEach.call(doc.querySelectorAll(sel), function(el){
                      var t = ((el.getAttribute('aria-label')||'')+' '+(el.getAttribute('title')||'')+' '+(el.className||'')+' '+(el.id||'')+' '+(el.textContent||'')).toLowerCase();
                      if (t.indexOf('pause') >= 0) return;
                      if (skip(el)) return;
                      var r;
                      try { r = el.getBoundingClientRect(); } catch(e) { return; }
                      if (r.width < 36 || r.height < 36 || r.width > vw * 0.7 || r.height > vh * 0.7) return;
                      var cx = r.left + r.width / 2;
                      var cy = r.top + r.height / 2;
                      var centered = Math.abs(cx - vw / 2) < vw * 0.22 && Math.abs(cy - vh * 0.45) < vh * 0.22;
                      var named = t.indexOf('play') >= 0 || t.indexOf('overlaid') >= 0 || t.indexOf('playback') >= 0;
                      if (!named && !centered) return;
                      var score = r.width * r.height;
                      if (centered) score *= 5;
                      if (named) score *= 2;
                      if (score > bestScore) { best = el; bestScore = score; }
                    });
                  } catch(e) {}
                });
                if (best) {
                  try { best.click(); return true; } catch(e) {}
                }
                try {
                  var x = vw / 2;
                  var y = vh * 0.42;
                  var top = document.elementFromPoint(x, y);
                  if (top) top.click();
                } catch(e) {}
                return false;
              }
              function isPlaying(){
                return videos().some(function(v){
                  try { return !v.paused && !v.ended; } catch(e) { return false; }
                });
              }
              function clickFullscreen(){
                var hit = false;
                var sel = 'button,[role="button"],.jw-icon-fullscreen,.vjs-fullscreen-control,.plyr__control[data-plyr="fullscreen"],media-fullscreen-button,[class*="fullscreen" i],[aria-label*="ull" i]';
                docs().forEach(function(doc){
                  try {
                    Array.prototype.forEach.call(doc.querySelectorAll(sel), function(el){
                      if (hit) return;
                      var t = ((el.getAttribute('aria-label')||'')+' '+(el.getAttribute('title')||'')+' '+(el.className||'')+' '+(el.id||'')+' '+(el.textContent||'')).toLowerCase();
                      if (t.indexOf('exit') >= 0 || t.indexOf('leave') >= 0 || t.indexOf('compress') >= 0) return;
                      if (t.indexOf('full') < 0 && t.indexOf('expand') < 0) return;
                      try { el.click(); hit = true; } catch(e) {}
                    });
                  } catch(e) {}
                });
                return hit;
              }
              function goFullscreen(){
                docs().forEach(function(doc){
                  try { doc.documentElement.classList.add('dalmetix-fs'); } catch(e) {}
                });
                if (window.__dalmetixDidFs) return true;
                docs().forEach(function(doc){
                  var win = doc.defaultView || window;
                  try {
                    Array.prototype.forEach.call(doc.querySelectorAll('video, media-player, .jwplayer, .video-js, .plyr'), function(el){
                      try { if (el.requestFullscreen) el.requestFullscreen(); } catch(e) {}
                      try { if (el.webkitEnterFullscreen) el.webkitEnterFullscreen(); } catch(e) {}
                      try { if (el.webkitRequestFullscreen) el.webkitRequestFullscreen(); } catch(e) {}
                      try { if (typeof el.enterFullscreen === 'function') el.enterFullscreen(); } catch(e) {}
                    });
                  } catch(e) {}
                  try { if (doc.documentElement.requestFullscreen) doc.documentElement.requestFullscreen(); } catch(e) {}
                  try { if (doc.documentElement.webkitRequestFullscreen) doc.documentElement.webkitRequestFullscreen(); } catch(e) {}
                  try {
                    if (typeof win.jwplayer === 'function') {
                      var jw = win.jwplayer();
                      try { jw.setFullscreen(true); } catch(e) {}
                    }
                  } catch(e) {}
                  try {
                    if (win.videojs && win.videojs.getAllPlayers) {
                      win.videojs.getAllPlayers().forEach(function(p){
                        try { p.requestFullscreen(); } catch(e) {}
                      });
                    }
                  } catch(e) {}
                  Array.prototype.forEach.call(doc.querySelectorAll('iframe'), function(frame){
                    try {
                      if (frame.contentWindow) {
                        frame.contentWindow.postMessage({action:'enterFullscreen'}, '*');
                        frame.contentWindow.postMessage({event:'enterFullscreen'}, '*');
                      }
                    } catch(e) {}
                  });
                });
                clickFullscreen();
                window.__dalmetixDidFs = true;
                return true;
              }
              function unmute(){
                videos().forEach(function(v){
                  try {
                    v.muted = false;
                    v.defaultMuted = false;
                    v.volume = Math.max(v.volume || 0, 1);
                    v.removeAttribute('muted');
                  } catch(e) {}
                });
                try {
                  Array.prototype.forEach.call(document.querySelectorAll('iframe'), function(frame){
                    if (!frame.contentWindow) return;
                    frame.contentWindow.postMessage({dalmetix:'unmute'}, '*');
                    frame.contentWindow.postMessage({action:'unmute'}, '*');
                    frame.contentWindow.postMessage({event:'unmute'}, '*');
                  });
                } catch(e) {}
                return true;
              }
              window.addEventListener('message', function(ev){
                try {
                  var d = ev && ev.data;
                  if (!d || !d.dalmetix) return;
                  if (d.dalmetix === 'userpaused') {
                    window.__dalmetixUserPaused = true;
                    try { if (window.Dalmetix && Dalmetix.onUserPaused) Dalmetix.onUserPaused(); } catch(e) {}
                  }
                  if (d.dalmetix === 'playing') {
                    window.__dalmetixDidPlay = true;
                    if (!window.__dalmetixUserPaused) {
                      try { if (window.Dalmetix && Dalmetix.onPlaying) Dalmetix.onPlaying(); } catch(e) {}
                    }
                  }
                  if (d.dalmetix === 'stream' && d.url) {
                    try { if (window.Dalmetix && Dalmetix.onStream) Dalmetix.onStream(d.url); } catch(e) {}
                  }
                  if (d.dalmetix === 'caption' && d.url) {
                    try {
                      if (window.Dalmetix && Dalmetix.onCaptionLang) Dalmetix.onCaptionLang(d.url, d.lang || '');
                      else if (window.Dalmetix && Dalmetix.onCaption) Dalmetix.onCaption(d.url);
                    } catch(e) {}
                  }
                } catch(e) {}
              }, true);
              function play(){
                if (window.__dalmetixUserPaused) return 'paused';
                if (window.__dalmetixDidPlay) return isPlaying() ? 'playing' : 'started';
                if (isPlaying()) {
                  window.__dalmetixDidPlay = true;
                  unmute();
                  return 'playing';
                }
                var list = videos();
                list.forEach(function(v){
                  try {
                    v.setAttribute('autoplay','autoplay');
                    v.autoplay = true;
                    v.playsInline = true;
                    v.muted = false;
                    v.defaultMuted = false;
                    v.volume = Math.max(v.volume || 0, 1);
                    v.removeAttribute('muted');
                    try { v.click(); } catch(e) {}
                    var p = v.play();
                    if (p && p.then) {
                      p.then(function(){ unmute(); }).catch(function(){
                        try {
                          v.muted = true;
                          var p2 = v.play();
                          if (p2 && p2.then) p2.then(function(){ setTimeout(unmute, 200); });
                        } catch(e) {}
                      });
                    }
                  } catch(e) {}
                });
                clickPlayUi();
                try {
                  Array.prototype.forEach.call(document.querySelectorAll('iframe'), function(frame){
                    try { frame.click(); } catch(e) {}
                    if (!frame.contentWindow) return;
                    frame.contentWindow.postMessage({dalmetix:'play'}, '*');
                    frame.contentWindow.postMessage({action:'play'}, '*');
                    frame.contentWindow.postMessage({event:'play'}, '*');
                  });
                } catch(e) {}
                unmute();
                if (isPlaying()) {
                  window.__dalmetixDidPlay = true;
                  return 'playing';
                }
                return list.length ? 'started' : false;
              }
              function videoBox(){
                var v = videos()[0];
                if (!v) return '';
                var r = v.getBoundingClientRect();
                if (r.width < 8 || r.height < 8) return '';
                return [Math.round(r.left + r.width / 2), Math.round(r.top + r.height / 2), window.innerWidth, window.innerHeight].join(',');
              }
              function toggle(){
                var list = videos();
                if (!list.length) return false;
                list.forEach(function(v){
                  try {
                    v.muted = false;
                    v.volume = 1;
                    if (v.paused) {
                      window.__dalmetixUserPaused = false;
                      v.play();
                    } else {
                      window.__dalmetixUserPaused = true;
                      v.pause();
                    }
                  } catch(e) {}
                });
                return true;
              }
              function leave(el, win){
                try {
                  var view = win || window;
                  el.dispatchEvent(new MouseEvent('mouseleave', {bubbles:true, cancelable:true, view:view}));
                  el.dispatchEvent(new MouseEvent('mouseout', {bubbles:true, cancelable:true, view:view}));
                  try { el.dispatchEvent(new PointerEvent('pointerleave', {bubbles:true, view:view})); } catch(e) {}
                } catch(e) {}
              }
              function hideBars(root, on){
                var sel = 'media-controls,media-controls-group,.vds-controls,.vds-controls-group,.plyr__controls,.jw-controls,.jw-controlbar,.vjs-control-bar,.art-controls,.art-bottom,.dplayer-controller,.xgplayer-controls,.fluid_controls,.clappr-controls,[data-media-controls]';
                try {
                  Array.prototype.forEach.call(root.querySelectorAll(sel), function(el){
                    try {
                      if (on) {
                        el.removeAttribute('data-visible');
                        el.style.setProperty('opacity','0','important');
                        el.style.setProperty('visibility','hidden','important');
                        el.style.setProperty('pointer-events','none','important');
                      } else {
                        el.style.removeProperty('opacity');
                        el.style.removeProperty('visibility');
                        el.style.removeProperty('pointer-events');
                      }
                    } catch(e) {}
                  });
                } catch(e) {}
                try {
                  Array.prototype.forEach.call(root.querySelectorAll('*'), function(el){
                    if (el.shadowRoot) hideBars(el.shadowRoot, on);
                  });
                } catch(e) {}
              }
              function hideChrome(doc, on){
                try {
                  var win = doc.defaultView || window;
                  hideBars(doc, on);
                  Array.prototype.forEach.call(doc.querySelectorAll('media-player, [data-media-player], .video-js, .plyr, .jwplayer, .artplayer, .dplayer, .xgplayer, video'), function(el){
                    try {
                      if (on) {
                        el.setAttribute('data-user-idle','');
                        el.classList.add('vjs-user-inactive');
                        el.classList.remove('vjs-user-active');
                        el.classList.add('plyr--hide-controls');
                        if (el.controls && el.controls.hide) el.controls.hide();
                        if (typeof el.hideControls === 'function') el.hideControls();
                        leave(el, win);
                      } else {
                        el.removeAttribute('data-user-idle');
                        el.classList.remove('vjs-user-inactive');
                        el.classList.add('vjs-user-active');
                        el.classList.remove('plyr--hide-controls');
                        if (el.controls && el.controls.show) el.controls.show();
                        if (typeof el.showControls === 'function') el.showControls();
                        try { el.dispatchEvent(new MouseEvent('mousemove', {bubbles:true, cancelable:true, view:win, clientX:20, clientY:20})); } catch(e) {}
                      }
                    } catch(e) {}
                  });
                  try {
                    if (typeof win.jwplayer === 'function') {
                      var jw = win.jwplayer();
                      try { jw.setControls(!on); } catch(e) {}
                    }
                  } catch(e) {}
                  try {
                    if (win.videojs && win.videojs.getAllPlayers) {
                      win.videojs.getAllPlayers().forEach(function(p){
                        try { p.userActive(!on); } catch(e) {}
                      });
                    }
                  } catch(e) {}
                  try {
                    if (win.Plyr) {
                      var plyrs = win.Plyr.instances || [];
                      Array.prototype.forEach.call(plyrs, function(p){
                        try { if (p.toggleControls) p.toggleControls(!on); } catch(e) {}
                      });
                    }
                  } catch(e) {}
                  Array.prototype.forEach.call(doc.querySelectorAll('iframe'), function(frame){
                    try {
                      if (frame.contentWindow) {
                        frame.contentWindow.postMessage({action: on ? 'hideControls' : 'showControls'}, '*');
                        frame.contentWindow.postMessage({event: on ? 'userInactive' : 'userActive'}, '*');
                      }
                    } catch(e) {}
                    if (on) leave(frame, win);
                  });
                  if (on) leave(doc.documentElement, win);
                } catch(e) {}
              }
              function setIdle(on){
                docs().forEach(function(doc){
                  try {
                    if (on) {
                      doc.documentElement.classList.remove('dalmetix-active');
                      doc.documentElement.classList.add('dalmetix-idle');
                    } else {
                      doc.documentElement.classList.add('dalmetix-active');
                      doc.documentElement.classList.remove('dalmetix-idle');
                    }
                    hideChrome(doc, on);
                  } catch(e) {}
                });
              }
              function noteActivity(active){
                window.__dalmetixUserActive = !!active;
                if (window.__dalmetixIdleClock) clearTimeout(window.__dalmetixIdleClock);
                if (active) {
                  setIdle(false);
                  try {
                    Array.prototype.forEach.call(document.querySelectorAll('iframe'), function(frame){
                      if (!frame.contentWindow) return;
                      frame.contentWindow.postMessage({action:'showControls'}, '*');
                      frame.contentWindow.postMessage({event:'userActive'}, '*');
                      frame.contentWindow.postMessage({dalmetix:'showchrome'}, '*');
                    });
                  } catch(e) {}
                }
                window.__dalmetixIdleClock = setTimeout(function(){
                  window.__dalmetixUserActive = false;
                  window.__dalmetixIdleReady = true;
                  setIdle(true);
                }, 3000);
              }
              function mediaDuration(v){
                try {
                  if (v.duration > 0 && isFinite(v.duration)) return v.duration;
                } catch(e) {}
                try {
                  if (v.seekable && v.seekable.length) {
                    var end = v.seekable.end(v.seekable.length - 1);
                    if (end > 0 && isFinite(end)) return end;
                  }
                } catch(e) {}
                return 0;
              }
              function reportProgress(){
                try {
                  if (!window.__dalmetixDidPlay) return;
                  var best = null, bestT = -1, bestDur = 0, done = false;
                  videos().forEach(function(v){
                    try {
                      var dur = mediaDuration(v);
                      if (dur < 8) return;
                      if (v.ended) done = true;
                      if (v.currentTime > bestT) {
                        bestT = v.currentTime;
                        bestDur = dur;
                        best = v;
                      }
                    } catch(e) {}
                  });
                  if (!best) return;
                  var pct = done ? 1 : bestT / bestDur;
                  if (pct < 0.95 && !(bestT >= 8)) return;
                  try {
                    if (window.Dalmetix && typeof Dalmetix.onProgress === 'function') Dalmetix.onProgress(pct);
                  } catch(e) {}
                  try {
                    if (window.Dalmetix && typeof Dalmetix.onTimeline === 'function') Dalmetix.onTimeline(bestT, bestDur);
                  } catch(e) {}
                } catch(e) {}
              }
              if (!window.__dalmetixProgressClock) {
                window.__dalmetixProgressClock = setInterval(reportProgress, 2500);
              }
              document.addEventListener('ended', function(e){
                if (!e.target || e.target.tagName !== 'VIDEO') return;
                try {
                  if (window.Dalmetix && typeof Dalmetix.onProgress === 'function') Dalmetix.onProgress(1);
                } catch(err) {}
                try {
                  if (window.Dalmetix && typeof Dalmetix.onEnded === 'function') Dalmetix.onEnded();
                } catch(err) {}
              }, true);
              document.addEventListener('timeupdate', function(e){
                if (!e.target || e.target.tagName !== 'VIDEO') return;
                try {
                  var v = e.target;
                  var dur = mediaDuration(v);
                  if (dur > 8 && (v.ended || (v.currentTime / dur) >= 0.95 || (dur - v.currentTime) <= 1.5)) {
                    reportProgress();
                    return;
                  }
                } catch(err) {}
                if (window.__dalmetixProgressThrottle) return;
                window.__dalmetixProgressThrottle = true;
                setTimeout(function(){
                  window.__dalmetixProgressThrottle = false;
                  reportProgress();
                }, 1500);
              }, true);
              window.__dalmetixRemote = function(action, x, y){
                injectCss(document);
                docs().forEach(stripAds);
                if (action === 'play') return play();
                if (action === 'unmute') return unmute();
                if (action === 'box') return videoBox();
                if (action === 'fullscreen') return goFullscreen();
                if (action === 'toggle') {
                  noteActivity(true);
                  return toggle();
                }
                if (action === 'idle') {
                  window.__dalmetixUserActive = false;
                  window.__dalmetixIdleReady = true;
                  setIdle(true);
                  return true;
                }
                if (action === 'seek') {
                  var sec = Number(x) || 0;
                  videos().forEach(function(v){
                    try {
                      var dur = mediaDuration(v);
                      if (dur > 8) v.currentTime = Math.min(sec, dur - 0.5);
                    } catch(e) {}
                  });
                  return true;
                }
                if (action === 'hover' || action === 'active') {
                  noteActivity(true);
                  if (action === 'hover') hover(x || 0, y || 0);
                  return true;
                }
                return false;
              };
              try {
                var adTimer = 0;
                var obs = new MutationObserver(function(){
                  if (adTimer) return;
                  adTimer = setTimeout(function(){
                    adTimer = 0;
                    docs().forEach(function(doc){ injectCss(doc); stripAds(doc); });
                    if (window.__dalmetixIdleReady && !window.__dalmetixUserActive) setIdle(true);
                    if (!window.__dalmetixDidPlay && !window.__dalmetixUserPaused) {
                      try { play(); } catch(e) {}
                    }
                  }, 400);
                });
                obs.observe(document.documentElement, {childList:true, subtree:true});
                docs().forEach(function(doc){ injectCss(doc); stripAds(doc); });
                noteActivity(true);
              } catch(e) {}
              return true;
            })();
        """

    // Server picker for vidfast frames that prefers English audio; spliced into FRAME_HOOK.
    private const val VIDFAST = """
  function vfNote(msg){
    try { console.log('dalmetix-vf', String(msg)); } catch(e) {}
  }
  function englishLang(s){
    var v = String(s || '').toLowerCase().trim();
    return v === 'en' || v === 'eng' || v.indexOf('en-') === 0 || v.indexOf('en_') === 0 ||
      v.indexOf('english') >= 0;
  }
  function vidfastReady(reason){
    if (window.__dalmetixVidfastReadySent) return;
    window.__dalmetixVidfastReadySent = true;
    vfNote('vidfast ready ' + reason);
    try { if (window.Dalmetix && Dalmetix.onVidfastReady) Dalmetix.onVidfastReady(String(reason || '')); } catch(e) {}
    try { parent.postMessage({dalmetix:'vidfastReady', reason:String(reason || '')}, '*'); } catch(e) {}
  }
  function vidfastOpenServers(){
    var nodes = document.querySelectorAll('button,div[role="button"],div');
    for (var i = 0; i < nodes.length; i++) {
      var el = nodes[i];
      var st;
      try { st = window.getComputedStyle(el); } catch(e) { continue; }
      if (st.position !== 'absolute' && st.position !== 'fixed') continue;
      var r = el.getBoundingClientRect();
      if (r.left >= 0 && r.left < 96 && r.top >= 0 && r.top < 96 && r.width > 10 && r.width < 96 && r.height > 10 && r.height < 96) {
        try { el.click(); vfNote('vidfast open servers'); return true; } catch(e) {}
      }
    }
    return false;
  }
  function vidfastServerRows(){
    var found = [];
    var nodes = document.querySelectorAll('div,button,li,[role="button"]');
    for (var i = 0; i < nodes.length; i++) {
      var el = nodes[i];
      var t = ((el.textContent || '') + '').replace(/\s+/g, ' ').trim();
      if (!t || t.length > 96 || t.length < 2) continue;
      var imgs = el.querySelectorAll ? el.querySelectorAll('img') : [];
      var img = imgs.length ? imgs[0] : null;
      var src = (img && img.src) || '';
      var title = (img && (img.title || img.alt)) || '';
      var flag = '';
      var fm = (src + ' ' + title).match(/flagsapi\.com\/([A-Z]{2})\//i) || (src + ' ' + title).match(/\/([A-Z]{2})\/(?:flat|shiny)/i);
      if (fm) flag = fm[1].toUpperCase();
      var named = /^(vRapid|vEdge|Tango|Delta|Echo|Fury|Vodka|Alpha|Bravo|Charlie)\b/i.test(t) ||
        /audio|4K|1080|720/i.test(t);
      if (!named && !flag && imgs.length === 0) continue;
      if (imgs.length > 3) continue;
      found.push({el:el, text:t, src:src, flag:flag});
    }
    return found.filter(function(row, idx){
      for (var j = 0; j < found.length; j++) {
        if (j !== idx && row.el.contains(found[j].el)) return false;
      }
      return true;
    });
  }
  function vidfastPreferredRow(row){
    if (!row) return false;
    if (/4k|2160|hindi|spanish|tagalog|filipino|portuguese|french|russian|tamil|telugu|indonesian|bravo|vrapid/i.test(row.text)) return false;
    if (/multiple audio|multi audio/i.test(row.text)) return true;
    if (row.flag && row.flag !== 'US' && row.flag !== 'GB') return false;
    if (row.flag === 'US' || row.flag === 'GB') return true;
    if (/english/i.test(row.text)) return true;
    if (/^original audio/i.test(row.text)) return true;
    return false;
  }
  function vidfastClickEnglishServer(){
    var rows = vidfastServerRows();
    if (rows.length) window.__dalmetixVidfastSawServers = true;
    if (window.__dalmetixVidfastLocked) {
      if (window.__dalmetixLastStreamRaw && !window.__dalmetixVidfastNeedNewStream) vidfastReady('picked');
      return false;
    }
    var tried = window.__dalmetixVidfastTried || [];
    if (window.__dalmetixVidfastPickedEnglish && window.__dalmetixLastStreamRaw && !window.__dalmetixVidfastNeedNewStream) {
      vidfastReady('picked');
      return false;
    }
    function unused(row){ return tried.indexOf(row.text) < 0 && !/vRapid|tango/i.test(row.text); }
    var pick = null;
    for (var i = 0; i < rows.length; i++) {
      if (unused(rows[i]) && /^original audio/i.test(rows[i].text) && !/4k|2160/i.test(rows[i].text)) { pick = rows[i]; break; }
    }
    if (!pick) {
      for (var i = 0; i < rows.length; i++) {
        if (unused(rows[i]) && /multiple audio|multi audio/i.test(rows[i].text) && !/4k|2160/i.test(rows[i].text)) {
          pick = rows[i]; break;
        }
      }
    }
    if (!pick) {
      for (var i = 0; i < rows.length; i++) {
        if (unused(rows[i]) && vidfastPreferredRow(rows[i])) { pick = rows[i]; break; }
      }
    }
    if (!pick) {
      if (rows.some(vidfastPreferredRow) && window.__dalmetixLastStreamRaw && !window.__dalmetixVidfastNeedNewStream) {
        vidfastReady('listed');
      }
      return false;
    }
    tried.push(pick.text);
    window.__dalmetixVidfastTried = tried;
    window.__dalmetixVidfastNeedNewStream = window.__dalmetixLastStreamRaw || '1';
    window.__dalmetixVidfastPickedEnglish = /english|original audio|multiple audio|multi audio/i.test(pick.text) ||
      pick.flag === 'US' || pick.flag === 'GB';
    if (/original audio|multiple audio|multi audio/i.test(pick.text)) {
      window.__dalmetixVidfastLocked = true;
      if (window.__dalmetixLastStreamRaw && !window.__dalmetixVidfastNeedNewStream) {
        vidfastReady(/multiple audio|multi audio/i.test(pick.text) ? 'multi' : 'switched');
      }
    }
    try { pick.el.click(); vfNote('vidfast click ' + pick.text.slice(0, 48)); return true; } catch(e) {}
    return false;
  }
  function vidfastPickEnglish(){
    if (!/vidfast/i.test(String(location.hostname || ''))) return;
    if (window.__dalmetixVidfastPickedEnglish && window.__dalmetixLastStreamRaw &&
        !window.__dalmetixVidfastNeedNewStream) {
      vidfastReady('picked');
      return;
    }
    try {
      if (!window.__dalmetixVidfastSawServers && !window.__dalmetixVidfastMenuAt) {
        if (vidfastOpenServers()) window.__dalmetixVidfastMenuAt = Date.now();
      }
    } catch(e) {}
    try {
      var lastTry = window.__dalmetixVidfastTryAt || 0;
      if (Date.now() - lastTry > 800) {
        if (vidfastClickEnglishServer()) window.__dalmetixVidfastTryAt = Date.now();
      }
    } catch(e) {}
  }
  try {
    if (/vidfast/i.test(String(location.hostname || ''))) {
      try { localStorage.removeItem('favorite_server'); } catch(e) {}
      try {
        localStorage.setItem('language', 'en');
        localStorage.setItem('audioLanguage', 'en');
        localStorage.setItem('selectedAudio', 'en');
      } catch(e) {}
      if (!window.__dalmetixVidfastTimer) {
        window.__dalmetixVidfastTimer = setInterval(function(){
          try { vidfastPickEnglish(); } catch(e) {}
        }, 600);
        setTimeout(function(){ vidfastReady('timeout'); }, 8000);
      }
    }
  } catch(e) {}
"""

    /**
     * Runs once per frame, guarded by __dalmetixFrameHook. It wraps XMLHttpRequest.open, fetch and
     * the media src setter, and rescans videos, resource timings and the jwplayer playlist every
     * 800 ms. Each URL goes through reportStream. Subtitle extensions go to reportCaption; other
     * stream-like URLs are reported once per window. A video 'pause' event counts as a user pause
     * unless a seek is under way, it falls within 800 ms of a seek or 2000 ms of a resume, or it
     * falls within 800 ms of the startup unmute, in which case the video is replayed muted. While
     * the video is marked user-paused, any 'play' or 'playing' event is paused again. The 400 ms
     * clock stops after 90 ticks, about 36 seconds, if nothing has played.
     */
    const val FRAME_HOOK = """
(function(){
  if (window.__dalmetixFrameHook) return;
  window.__dalmetixFrameHook = true;
$VIDFAST
  try { console.log('dalmetix-hook', location.host); } catch(e) {}
  try {
    var skin = document.createElement('style');
    skin.textContent = 'video,media-player{transform:translateZ(0)!important;-webkit-transform:translateZ(0)!important;}'
      + '#dalmetix-pause-frame{position:fixed;z-index:2147483000;pointer-events:none;display:none;}';
    (document.documentElement || document.head).appendChild(skin);
  } catch(e) {}
  function collect(root, out){
    if (!root) return;
    try {
      Array.prototype.forEach.call(root.querySelectorAll('video,media-player'), function(v){ out.push(v); });
      Array.prototype.forEach.call(root.querySelectorAll('*'), function(el){
        if (el.shadowRoot) collect(el.shadowRoot, out);
      });
    } catch(e) {}
  }
  function videos(){
    var out = [];
    collect(document, out);
    return out;
  }
  function anyPlaying(){
    return videos().some(function(v){ return v && !v.paused && !v.ended && (v.readyState||0) >= 2; });
  }
  function hasPicture(v){
    try {
      return v && !v.paused && !v.ended && (v.readyState||0) >= 2 && v.videoWidth > 8;
    } catch(e) { return false; }
  }
  function notePlaying(v){
    if (window.__dalmetixUserPaused) return;
    window.__dalmetixDidPlay = true;
    if (!window.__dalmetixPlayAt) window.__dalmetixPlayAt = Date.now();
    thawFrame();
    if (v) watchFrames(v);
    if (!window.__dalmetixDidUnmute) {
      window.__dalmetixDidUnmute = true;
      unmute(true);
    }
    if (v && hasPicture(v) && !window.__dalmetixToldPlay) {
      window.__dalmetixToldPlay = true;
      tellParent('playing');
      tellApp('onPlaying');
    }
  }
  function unmute(startup){
    if (!window.__dalmetixDidPlay || window.__dalmetixUserPaused) return;
    if (startup) window.__dalmetixUnmuteAt = Date.now();
    videos().forEach(function(v){
      try {
        v.muted = false;
        v.defaultMuted = false;
        v.volume = 1;
        try { v.removeAttribute('muted'); } catch(e) {}
      } catch(e) {}
    });
    try {
      if (typeof jwplayer === 'function') {
        var jw = jwplayer();
        if (jw) {
          try { jw.setMute(false); } catch(e) {}
          try { jw.setVolume(100); } catch(e) {}
        }
      }
    } catch(e) {}
    try {
      if (window.videojs && videojs.getAllPlayers) {
        videojs.getAllPlayers().forEach(function(p){
          try { p.muted(false); } catch(e) {}
          try { p.volume(1); } catch(e) {}
        });
      }
    } catch(e) {}
  }
  function clickPlay(){
    if (window.__dalmetixDidPlay || window.__dalmetixUserPaused) return;
    try {
      var sel = 'button,[role="button"],.vjs-big-play-button,.jw-icon-play,.jw-display-icon-container,.jw-display-icon-display,.plyr__control--overlaid,media-play-button,[class*="big-play"]';
      Array.prototype.forEach.call(document.querySelectorAll(sel), function(el){
        var t = ((el.getAttribute('aria-label')||'')+' '+(el.getAttribute('title')||'')+' '+(el.className||'')+' '+(el.id||'')).toLowerCase();
        if (/\bpause\b/.test(t) || /next|previous|playlist/.test(t)) return;
        var bar = el.closest && (el.closest('.jw-controlbar') || el.closest('.vjs-control-bar') || el.closest('.plyr__controls'));
        if (bar) return;
        var named = t.indexOf('play') >= 0;
        var display = t.indexOf('display') >= 0 || t.indexOf('big-play') >= 0 || t.indexOf('overlaid') >= 0;
        if (!named && !display) return;
        try { el.click(); } catch(e) {}
      });
    } catch(e) {}
  }
  function startVideo(v){
    try {
      v.autoplay = true;
      v.playsInline = true;
      v.setAttribute('playsinline','');
      v.setAttribute('webkit-playsinline','');
      v.muted = true;
      v.defaultMuted = true;
      var p = v.play && v.play();
      if (p && p.catch) p.catch(function(){});
    } catch(e) {}
  }
  function play(){
    if (window.__dalmetixUserPaused) return 'paused';
    if (anyPlaying()) {
      window.__dalmetixDidPlay = true;
      videos().forEach(notePlaying);
      return 'playing';
    }
    videos().forEach(function(v){
      startVideo(v);
      try {
        var p = v.play && v.play();
        if (p && p.catch) p.catch(function(){});
      } catch(e) {}
    });
    try {
      if (typeof jwplayer === 'function') {
        var jw = jwplayer();
        if (jw && jw.play) jw.play();
      }
    } catch(e) {}
    if (!window.__dalmetixDidPlay) clickPlay();
    if (anyPlaying()) window.__dalmetixDidPlay = true;
    return window.__dalmetixDidPlay ? 'started' : 'wait';
  }
  function resumePlayback(){
    if (window.__dalmetixPauseTimer) {
      clearTimeout(window.__dalmetixPauseTimer);
      window.__dalmetixPauseTimer = 0;
    }
    window.__dalmetixResumeAt = Date.now();
    window.__dalmetixUserPaused = false;
    thawFrame();
    videos().forEach(function(v){
      try {
        var p = v.play && v.play();
        if (p && p.catch) p.catch(function(){});
      } catch(e) {}
    });
    unmute();
    return play();
  }
  window.__dalmetixResume = resumePlayback;
  function pauseCanvas(){
    var id = 'dalmetix-pause-frame';
    var c = document.getElementById(id);
    if (!c) {
      c = document.createElement('canvas');
      c.id = id;
      c.style.display = 'none';
      (document.body || document.documentElement).appendChild(c);
    }
    return c;
  }
  function frameLooksLit(c){
    try {
      var ctx = c.getContext('2d');
      if (!ctx || c.width < 8 || c.height < 8) return false;
      var pts = [[0.2,0.2],[0.5,0.5],[0.8,0.8],[0.25,0.75],[0.75,0.25]];
      var lit = 0;
      for (var i = 0; i < pts.length; i++) {
        var d = ctx.getImageData(Math.floor(c.width * pts[i][0]), Math.floor(c.height * pts[i][1]), 1, 1).data;
        if (d[0] + d[1] + d[2] > 40) lit += 1;
      }
      return lit >= 2;
    } catch(e) { return false; }
  }
  function captureFrame(v){
    try {
      if (!v || v.ended || v.currentTime < 0.3 || v.videoWidth < 16 || v.videoHeight < 16) return;
      if (v.paused && window.__dalmetixHasFrame) return;
      var c = pauseCanvas();
      if (c.width !== v.videoWidth) c.width = v.videoWidth;
      if (c.height !== v.videoHeight) c.height = v.videoHeight;
      var ctx = c.getContext('2d');
      if (!ctx) return;
      ctx.drawImage(v, 0, 0, c.width, c.height);
      if (frameLooksLit(c)) window.__dalmetixHasFrame = true;
    } catch(e) {}
  }
  function watchFrames(v){
    if (!v || v.__dalmetixWatch) return;
    v.__dalmetixWatch = true;
    var tick = function(){
      captureFrame(v);
      try {
        if (v.requestVideoFrameCallback) v.requestVideoFrameCallback(tick);
      } catch(e) {}
    };
    try {
      if (v.requestVideoFrameCallback) v.requestVideoFrameCallback(tick);
    } catch(e) {}
  }
  function playerFrameSrc(src){
    return /vidsrc|cloudnestra|cloudorchestra|jwplayer|jwpcdn|jwplatform|youtube|rabbitstream|megacloud/.test(String(src||'').toLowerCase());
  }
  function hideForeignFrames(){
    try {
      Array.prototype.forEach.call(document.querySelectorAll('iframe'), function(frame){
        var src = frame.getAttribute('src') || frame.src || '';
        if (!src || playerFrameSrc(src)) return;
        var r = {width:0,height:0};
        try { r = frame.getBoundingClientRect(); } catch(e) {}
        if (r.width >= 80 && r.height >= 80) {
          try { frame.remove(); } catch(e) {
            frame.style.setProperty('display','none','important');
            frame.style.setProperty('pointer-events','none','important');
          }
        }
      });
    } catch(e) {}
  }
  function hidePauseOverlays(){
    hideForeignFrames();
    try {
      videos().forEach(function(v){
        try {
          v.style.setProperty('filter','none','important');
          v.style.setProperty('opacity','1','important');
        } catch(e) {}
      });
      Array.prototype.forEach.call(document.querySelectorAll('iframe,ins,a,div,span,aside,section,button'), function(el){
        if (!el || el.id === 'dalmetix-pause-frame') return;
        if (el.tagName === 'VIDEO' || el.tagName === 'MEDIA-PLAYER') return;
        var t = ((el.className || '') + ' ' + (el.id || '') + ' ' + (el.getAttribute('aria-label') || '') + ' ' + (el.getAttribute('href') || '') + ' ' + (el.getAttribute('src') || '')).toLowerCase();
        if (/facebook|fb-root|fb-like|sharer|addthis|sharethis|pause-ad|pausead|ima-ad|ad-overlay|jw-plugin-sharing/.test(t)) {
          el.style.setProperty('display','none','important');
          el.style.setProperty('pointer-events','none','important');
        }
      });
      var vw = window.innerWidth || 1;
      var vh = window.innerHeight || 1;
      Array.prototype.forEach.call(document.querySelectorAll('div'), function(el){
        if (!el || el.id === 'dalmetix-pause-frame') return;
        if (el.querySelector && el.querySelector('video,media-player')) return;
        var r;
        try { r = el.getBoundingClientRect(); } catch(e) { return; }
        if (r.width < vw * 0.55 || r.height < vh * 0.55) return;
        var st;
        try { st = window.getComputedStyle(el); } catch(e) { return; }
        var pos = st.position || '';
        if (pos !== 'fixed' && pos !== 'absolute') return;
        var dark = /rgba?\(\s*0\s*,\s*0\s*,\s*0/.test(st.backgroundColor || '');
        var z = parseInt(st.zIndex, 10) || 0;
        if (z >= 1 && dark) {
          el.style.setProperty('display','none','important');
        }
      });
    } catch(e) {}
  }
  function freezeFrame(v){
    hidePauseOverlays();
    try {
      var c = document.getElementById('dalmetix-pause-frame');
      if (c) c.style.display = 'none';
    } catch(e) {}
  }
  function thawFrame(){
    try {
      var c = document.getElementById('dalmetix-pause-frame');
      if (c) c.style.display = 'none';
    } catch(e) {}
  }
  function tellParent(flag){
    try {
      if (parent === window) return;
      parent.postMessage({dalmetix: flag}, '*');
    } catch(e) {}
  }
  function tellApp(name, arg){
    try {
      if (!window.Dalmetix || typeof Dalmetix[name] !== 'function') return;
      if (typeof arg === 'undefined') Dalmetix[name]();
      else Dalmetix[name](arg);
    } catch(e) {}
  }
  function looksLikeStream(u){
    if (!u) return false;
    u = String(u);
    if (!/^https?:/i.test(u)) return false;
    var l = u.toLowerCase();
    if (/blob:|mediasource:|data:/.test(l)) return false;
    if (/\.vtt(\?|$)|\.srt(\?|$)|\.ass(\?|$)/.test(l)) return false;
    return /\.m3u8|\.mpd|\.mp4|\.m4v|\/hls\/|playlist|master\.|index\.m3u|type=m3u8|ext=m3u8/.test(l);
  }
  function looksLikeThumbnail(u, kind, lang){
    var s = (String(u || '') + ' ' + String(kind || '') + ' ' + String(lang || '')).toLowerCase();
    return /thumb|sprite|storyboard|seekbar|chapters|metadata|\/static\/\d*im\//.test(s);
  }
  function looksLikeCaption(u, kind, lang){
    if (!u) return false;
    u = String(u);
    if (!/^https?:/i.test(u)) return false;
    if (looksLikeThumbnail(u, kind, lang)) return false;
    return /\.vtt|\.srt|\.ass|\.ssa/.test(u.toLowerCase());
  }
  function reportCaption(u, lang, kind){
    if (!looksLikeCaption(u, kind, lang)) return;
    var key = String(u);
    window.__dalmetixCaptions = window.__dalmetixCaptions || {};
    if (window.__dalmetixCaptions[key]) return;
    window.__dalmetixCaptions[key] = true;
    try { console.log('dalmetix-hook caption', lang || '', u); } catch(e) {}
    try {
      if (window.Dalmetix && Dalmetix.onCaptionLang) Dalmetix.onCaptionLang(key, String(lang || ''));
      else tellApp('onCaption', key);
    } catch(e) {}
    try { parent.postMessage({dalmetix:'caption', url:key, lang:String(lang || '')}, '*'); } catch(e) {}
  }
  function reportStream(u){
    if (looksLikeCaption(u)) {
      reportCaption(u, '');
      return;
    }
    if (!looksLikeStream(u)) return;
    window.__dalmetixStreams = window.__dalmetixStreams || {};
    if (window.__dalmetixStreams[u]) return;
    window.__dalmetixStreams[u] = true;
    window.__dalmetixLastStreamRaw = u;
    if (window.__dalmetixVidfastNeedNewStream) {
      var prev = String(window.__dalmetixVidfastNeedNewStream);
      var next = String(u).split('#')[0];
      if (prev === '1' || next !== prev.split('#')[0]) {
        window.__dalmetixVidfastNeedNewStream = null;
        vidfastReady('switched');
      }
    }
    try { console.log('dalmetix-hook stream', u); } catch(e) {}
    tellApp('onStream', u);
    try { parent.postMessage({dalmetix:'stream', url:u}, '*'); } catch(e) {}
  }
  function hookNetwork(){
    if (window.__dalmetixNetHook) return;
    window.__dalmetixNetHook = true;
    try {
      var open = XMLHttpRequest.prototype.open;
      XMLHttpRequest.prototype.open = function(method, url){
        try { reportStream(url); } catch(e) {}
        return open.apply(this, arguments);
      };
    } catch(e) {}
    try {
      var origFetch = window.fetch;
      if (origFetch) {
        window.fetch = function(input, init){
          try {
            var u = typeof input === 'string' ? input : (input && input.url);
            reportStream(u);
          } catch(e) {}
          return origFetch.apply(this, arguments);
        };
      }
    } catch(e) {}
    try {
      var desc = Object.getOwnPropertyDescriptor(HTMLMediaElement.prototype, 'src');
      if (desc && desc.set) {
        Object.defineProperty(HTMLMediaElement.prototype, 'src', {
          configurable: true,
          set: function(v){ try { reportStream(v); } catch(e) {} return desc.set.call(this, v); },
          get: function(){ return desc.get.call(this); }
        });
      }
    } catch(e) {}
  }
  function scanStreams(){
    videos().forEach(function(v){
      try {
        reportStream(v.currentSrc || v.src);
        if (v.querySelectorAll) {
          Array.prototype.forEach.call(v.querySelectorAll('source'), function(s){ reportStream(s.src); });
          Array.prototype.forEach.call(v.querySelectorAll('track'), function(t){
            reportCaption(t.src, t.srclang || t.label || '', t.kind || '');
          });
        }
      } catch(e) {}
    });
    try {
      performance.getEntriesByType('resource').forEach(function(e){ reportStream(e.name); });
    } catch(e) {}
    try {
      if (typeof jwplayer === 'function') {
        var jw = jwplayer();
        if (jw && jw.getPlaylist) {
          (jw.getPlaylist() || []).forEach(function(item){
            if (!item) return;
            reportStream(item.file);
            (item.sources || []).forEach(function(s){ if (s) reportStream(s.file); });
            (item.tracks || []).forEach(function(t){
              if (t) reportCaption(t.file, t.label || t.lang || '', t.kind || '');
            });
          });
        }
        if (jw && jw.getCaptionsList) {
          (jw.getCaptionsList() || []).forEach(function(c){
            if (c) reportCaption(c.id || c.file, c.label || '');
          });
        }
      }
    } catch(e) {}
  }
  hookNetwork();
  scanStreams();
  setInterval(scanStreams, 800);
  function mediaDuration(v){
    try {
      if (v.duration > 0 && isFinite(v.duration)) return v.duration;
    } catch(e) {}
    try {
      if (v.seekable && v.seekable.length) {
        var end = v.seekable.end(v.seekable.length - 1);
        if (end > 0 && isFinite(end)) return end;
      }
    } catch(e) {}
    return 0;
  }
  function reportProgress(){
    try {
      if (!window.__dalmetixDidPlay) return;
      var best = null, bestT = -1, bestDur = 0, done = false;
      videos().forEach(function(v){
        try {
          var dur = mediaDuration(v);
          if (dur < 8) return;
          if (v.ended) done = true;
          if (v.currentTime > bestT) {
            bestT = v.currentTime;
            bestDur = dur;
            best = v;
          }
        } catch(e) {}
      });
      if (!best) return;
      var pct = done ? 1 : bestT / bestDur;
      if (pct < 0.95 && !(bestT >= 8)) return;
      tellApp('onProgress', pct);
      try {
        if (window.Dalmetix && typeof Dalmetix.onTimeline === 'function') Dalmetix.onTimeline(bestT, bestDur);
      } catch(e) {}
    } catch(e) {}
  }
  if (!window.__dalmetixProgressClock) {
    window.__dalmetixProgressClock = setInterval(reportProgress, 1500);
  }
  document.addEventListener('ended', function(e){
    if (!e.target || (e.target.tagName !== 'VIDEO' && e.target.tagName !== 'MEDIA-PLAYER')) return;
    tellApp('onProgress', 1);
    tellApp('onEnded');
  }, true);
  document.addEventListener('timeupdate', function(e){
    if (!e.target || (e.target.tagName !== 'VIDEO' && e.target.tagName !== 'MEDIA-PLAYER')) return;
    try {
      var v = e.target;
      var dur = mediaDuration(v);
      if (dur > 8 && (v.ended || (v.currentTime / dur) >= 0.95 || (dur - v.currentTime) <= 1.5)) {
        reportProgress();
        return;
      }
    } catch(err) {}
    if (window.__dalmetixProgressThrottle) return;
    window.__dalmetixProgressThrottle = true;
    setTimeout(function(){
      window.__dalmetixProgressThrottle = false;
      reportProgress();
    }, 1500);
  }, true);
  function controlLabel(e){
    try {
      var path = (e && e.composedPath && e.composedPath()) || (e && e.target ? [e.target] : []);
      for (var i = 0; i < Math.min(path.length, 6); i++) {
        var el = path[i];
        if (!el || !el.getAttribute) continue;
        var tag = (el.tagName || '').toLowerCase();
        if (tag === 'video' || tag === 'html' || tag === 'body' || tag === 'iframe') continue;
        var t = ((el.getAttribute('aria-label')||'')+' '+(el.getAttribute('title')||'')+' '+(String(el.className)||'')+' '+(el.id||'')).toLowerCase();
        if ((el.childElementCount || 0) < 3) t += ' '+((el.textContent||'').slice(0, 48).toLowerCase());
        if (/seek|slider|progress|timeline|scrub|range|jw-slider|vjs-progress|vjs-seek|plyr__progress/.test(t)) return 'seek';
        if (/\bpause\b/.test(t) || t.indexOf('jw-icon-pause') >= 0) return 'pause';
        if (/^(play|play video)\b/.test(t.trim()) || /\bplay\b/.test(t) && !/playback|playlist/.test(t)) return 'play';
      }
    } catch(x) {}
    return '';
  }
  function setChrome(show){
    try {
      document.documentElement.classList.toggle('dalmetix-active', !!show);
      document.documentElement.classList.toggle('dalmetix-idle', !show);
    } catch(e) {}
    try {
      if (typeof jwplayer === 'function') {
        var jw = jwplayer();
        if (jw && jw.setControls) jw.setControls(!!show);
      }
    } catch(e) {}
    try {
      if (window.videojs && videojs.getAllPlayers) {
        videojs.getAllPlayers().forEach(function(p){
          try { p.userActive(!!show); } catch(e) {}
          try { p.controls(true); } catch(e) {}
        });
      }
    } catch(e) {}
    videos().forEach(function(v){
      try {
        v.classList.toggle('vjs-user-active', !!show);
        v.classList.toggle('vjs-user-inactive', !show);
      } catch(e) {}
    });
    if (show) {
      try {
        document.dispatchEvent(new MouseEvent('mousemove', {bubbles:true, cancelable:true, clientX:48, clientY:48}));
      } catch(e) {}
    }
  }
  function onUserGesture(e){
    window.__dalmetixTouching = true;
    if (window.__dalmetixTouchClock) clearTimeout(window.__dalmetixTouchClock);
    window.__dalmetixTouchClock = setTimeout(function(){ window.__dalmetixTouching = false; }, 500);
    setChrome(true);
    var tag = e && e.target && e.target.tagName;
    var kind = controlLabel(e);
    if (kind === 'seek' || window.__dalmetixSeeking) {
      window.__dalmetixSeeking = true;
      return;
    }
    if (window.__dalmetixUserPaused && (kind === 'pause' || kind === 'play' || tag === 'VIDEO' || tag === 'MEDIA-PLAYER')) {
      try { e.preventDefault(); e.stopPropagation(); if (e.stopImmediatePropagation) e.stopImmediatePropagation(); } catch(x) {}
      resumePlayback();
      tellApp('onResumePlayback');
      return;
    }
    if (window.__dalmetixDidPlay && !window.__dalmetixUserPaused && kind === 'pause') {
      try { e.preventDefault(); e.stopPropagation(); if (e.stopImmediatePropagation) e.stopImmediatePropagation(); } catch(x) {}
      tellApp('onWillPause');
      window.__dalmetixUserPaused = true;
      freezeFrame(videos()[0]);
      if (window.__dalmetixPauseTimer) clearTimeout(window.__dalmetixPauseTimer);
      window.__dalmetixPauseTimer = setTimeout(function(){
        window.__dalmetixPauseTimer = 0;
        videos().forEach(function(v){ try { v.pause(); } catch(x) {} });
        tellParent('userpaused');
        tellApp('onUserPaused');
      }, 80);
      return;
    }
    if (!window.__dalmetixDidPlay && !window.__dalmetixUserPaused) play();
    else if (window.__dalmetixDidPlay && !window.__dalmetixUserPaused) unmute();
  }
  window.addEventListener('message', function(ev){
    try {
      var d = ev && ev.data;
      if (!d) return;
      if (d.dalmetix === 'userpaused') {
        window.__dalmetixUserPaused = true;
        freezeFrame(videos()[0]);
        tellParent('userpaused');
        tellApp('onUserPaused');
        return;
      }
      if (d.dalmetix === 'resume') {
        resumePlayback();
        tellApp('onResumePlayback');
        return;
      }
      if (d.dalmetix === 'playing') {
        if (window.__dalmetixUserPaused) return;
        window.__dalmetixDidPlay = true;
        thawFrame();
        tellParent('playing');
        tellApp('onPlaying');
        return;
      }
      if (d.dalmetix === 'vidfastReady') {
        try { if (window.Dalmetix && Dalmetix.onVidfastReady) Dalmetix.onVidfastReady(String(d.reason || '')); } catch(e) {}
        if (parent !== window) {
          try { parent.postMessage({dalmetix:'vidfastReady', reason:d.reason || ''}, '*'); } catch(e) {}
        }
        return;
      }
      if (d.dalmetix === 'stream' && d.url) {
        tellApp('onStream', d.url);
        if (parent !== window) {
          try { parent.postMessage({dalmetix:'stream', url:d.url}, '*'); } catch(e) {}
        }
        return;
      }
      if (d.dalmetix === 'caption' && d.url) {
        try {
          if (window.Dalmetix && Dalmetix.onCaptionLang) Dalmetix.onCaptionLang(d.url, d.lang || '');
          else tellApp('onCaption', d.url);
        } catch(e) {}
        if (parent !== window) {
          try { parent.postMessage({dalmetix:'caption', url:d.url, lang:d.lang || ''}, '*'); } catch(e) {}
        }
        return;
      }
      if (d === 'play' || d.dalmetix === 'play' || d.action === 'play' || d.event === 'play') play();
      if (d.dalmetix === 'unmute' || d.action === 'unmute' || d.event === 'unmute') unmute();
      if (d.dalmetix === 'showchrome' || d.action === 'showControls' || d.event === 'userActive') setChrome(true);
    } catch(e) {}
  }, true);
  document.addEventListener('pointerdown', onUserGesture, true);
  document.addEventListener('DOMContentLoaded', play);
  function resumeAfterSeek(v){
    if (!v || (v.tagName !== 'VIDEO' && v.tagName !== 'MEDIA-PLAYER')) return;
    window.__dalmetixSeeking = false;
    window.__dalmetixSeekUntil = Date.now() + 800;
    try {
      v.style.opacity = '0.99';
      requestAnimationFrame(function(){ try { v.style.opacity = '1'; } catch(x) {} });
      if (!window.__dalmetixUserPaused && v.paused && !v.ended) {
        var p = v.play && v.play();
        if (p && p.catch) p.catch(function(){});
      }
      thawFrame();
    } catch(x) {}
  }
  document.addEventListener('seeking', function(){ window.__dalmetixSeeking = true; }, true);
  document.addEventListener('seeked', function(e){ resumeAfterSeek(e && e.target); }, true);
  document.addEventListener('canplay', function(e){
    if (!window.__dalmetixSeeking) return;
    resumeAfterSeek(e && e.target);
  }, true);
  document.addEventListener('input', function(e){
    var t = ((e.target && (e.target.className || '')) + ' ' + (e.target && e.target.tagName || '')).toLowerCase();
    if (/range|slider|progress|seek/.test(t)) window.__dalmetixSeeking = true;
  }, true);
  document.addEventListener('pause', function(e){
    var v = e.target;
    if (!v || (v.tagName !== 'VIDEO' && v.tagName !== 'MEDIA-PLAYER')) return;
    if (v.ended || window.__dalmetixSeeking || v.seeking) return;
    if (window.__dalmetixSeekUntil && Date.now() < window.__dalmetixSeekUntil) return;
    if (window.__dalmetixResumeAt && Date.now() - window.__dalmetixResumeAt < 2000) return;
    if (window.__dalmetixUserPaused) {
      freezeFrame(v);
      return;
    }
    if (!window.__dalmetixDidPlay) {
      startVideo(v);
      return;
    }
    if (window.__dalmetixTouching) {
      if (window.__dalmetixPlayAt && Date.now() - window.__dalmetixPlayAt < 2500) {
        try {
          v.muted = true;
          var p = v.play && v.play();
          if (p && p.catch) p.catch(function(){});
        } catch(x) {}
        return;
      }
      window.__dalmetixUserPaused = true;
      freezeFrame(v);
      setChrome(true);
      tellParent('userpaused');
      tellApp('onUserPaused');
      return;
    }
    if (window.__dalmetixUnmuteAt && Date.now() - window.__dalmetixUnmuteAt < 800) {
      window.__dalmetixUnmuteAt = 0;
      try {
        v.muted = true;
        var p = v.play && v.play();
        if (p && p.catch) p.catch(function(){});
      } catch(x) {}
      return;
    }
    window.__dalmetixUserPaused = true;
    freezeFrame(v);
    setChrome(true);
    tellParent('userpaused');
    tellApp('onUserPaused');
  }, true);
  document.addEventListener('play', function(e){
    if (!e.target || (e.target.tagName !== 'VIDEO' && e.target.tagName !== 'MEDIA-PLAYER')) return;
    if (window.__dalmetixUserPaused) {
      try { e.target.pause(); } catch(x) {}
      return;
    }
    thawFrame();
    watchFrames(e.target);
  }, true);
  document.addEventListener('playing', function(e){
    if (!e.target || (e.target.tagName !== 'VIDEO' && e.target.tagName !== 'MEDIA-PLAYER')) return;
    if (window.__dalmetixUserPaused) {
      try { e.target.pause(); } catch(x) {}
      return;
    }
    notePlaying(e.target);
  }, true);
  var ticks = 0;
  var clock = setInterval(function(){
    ticks += 1;
    videos().forEach(function(v){
      watchFrames(v);
      if (!window.__dalmetixUserPaused) captureFrame(v);
    });
    if (window.__dalmetixUserPaused) {
      freezeFrame(videos()[0]);
      return;
    }
    if (window.__dalmetixDidPlay) {
      videos().forEach(notePlaying);
      if (window.__dalmetixToldPlay && ticks > 8) return;
      return;
    }
    if (ticks > 90) { clearInterval(clock); return; }
    play();
  }, 400);
})();
"""

    const val HARVEST_CAPTIONS = """
(function(){
  var out = [];
  var seen = {};
  function add(u, lang){
    if (!u) return;
    u = String(u);
    if (!/^https?:/i.test(u)) return;
    var kind = String(arguments[2] || '').toLowerCase();
    if (kind === 'thumbnails' || kind === 'chapters' || kind === 'metadata') return;
    if (/thumb|sprite|storyboard|seekbar|\/static\/\d*im\//i.test(u + ' ' + String(lang || ''))) return;
    if (!/\.vtt|\.srt|\.ass|\.ssa/.test(u.toLowerCase())) return;
    if (seen[u]) return;
    seen[u] = true;
    out.push({url:u, lang:String(lang||'')});
  }
  try {
    document.querySelectorAll('track,video track').forEach(function(t){
      add(t.src, t.srclang || t.label || '', t.kind || '');
    });
  } catch(e) {}
  try {
    performance.getEntriesByType('resource').forEach(function(e){ add(e.name, ''); });
  } catch(e) {}
  try {
    if (typeof jwplayer === 'function') {
      var jw = jwplayer();
      if (jw && jw.getPlaylist) {
        (jw.getPlaylist() || []).forEach(function(item){
          (item && item.tracks || []).forEach(function(t){
            if (t) add(t.file, t.label || t.lang || '', t.kind || '');
          });
        });
      }
    }
  } catch(e) {}
  return JSON.stringify(out);
})()
"""
}
