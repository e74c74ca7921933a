/*
 * HGhubX packages (dialect "hghubx-v1") on the module API. Runs after host_shim.js with the
 * package manifest as __hgConfig: requests are kept to the origins in __hgConfig.network, `hg`
 * gives the host's crypto (every byte string is Base64), and __hgAdapt(exports) turns the
 * package's search and detail (with episodes) into the functions the host calls.
 */
var __hgNet = (typeof __hgConfig === 'object' && __hgConfig && __hgConfig.network) || {};

// "https://Host:443/" and "https://host" are one origin; anything but https, or with user info,
// has none.
function __hgOrigin(url) {
  var m = /^https:\/\/([^\/?#@]+)(?:[\/?#]|$)/i.exec(String(url));
  return m ? 'https://' + m[1].toLowerCase().replace(/:443$/, '') : null;
}

function __hgAllowed(url, keys) {
  var o = __hgOrigin(url);
  return o != null && keys.some(function (k) {
    return (__hgNet[k] || []).some(function (d) { return __hgOrigin(d) === o; });
  });
}

(function () {
  var request = http.request;
  http.request = function (url, options) {
    if (!__hgAllowed(url, ['origins'])) throw new Error('HGhubX 包未声明此网络地址: ' + url);
    return request(url, options);
  };
})();

var hg = {
  base64: {
    encode: function (text) { return __host('hg.base64', { text: String(text) }); },
    decode: function (data) { return __host('hg.base64', { data: data }); },
    url: function (data) { return __host('hg.base64', { data: data, url: true }); }
  },
  // create() answers {handle, publicKey}; each handle serves one derive, which answers one
  // 32-byte HKDF-SHA256 key per info string.
  ecdh: {
    create: function () { return __host('hg.ecdh', ''); },
    derive: function (handle, peer, salt, infos) { return __host('hg.derive', { handle: handle, peer: peer, salt: salt || '', infos: infos }); }
  },
  hmac: function (key, data) { return __host('hg.hmac', { key: key, data: data }); },
  aesGcm: {
    encrypt: function (key, nonce, data, aad) { return __host('hg.gcm', { encrypt: true, key: key, nonce: nonce, data: data, aad: aad || '' }); },
    decrypt: function (key, nonce, data, aad) { return __host('hg.gcm', { encrypt: false, key: key, nonce: nonce, data: data, aad: aad || '' }); }
  }
};

function __hgAdapt(x) {
  return {
    // search({query, page}) may answer an array or {items, hasMore}.
    search: function (page, query) {
      var r = x.search({ query: query, page: page });
      return { items: Array.isArray(r) ? r : (r && r.items) || [], hasMore: !!(r && r.hasMore) };
    },
    // detail({id}) answers the item with its episodes, which become its chapters.
    detail: function (id) {
      var d = x.detail({ id: id }) || {};
      d.chapters = (d.episodes || []).map(function (e, i) {
        var c = {}, k;
        for (k in e) c[k] = e[k];
        c.id = String(e.id != null ? e.id : i + 1);
        c.index = i + 1;
        return c;
      });
      return d;
    },
    // The media is resolve({id, dramaId, index}) where the package exports resolve, else the
    // episode's own url and headers; it must lie in the declared media origins or origins.
    resolveMedia: function (ctx) {
      var c = ctx.chapter || {};
      var m = typeof x.resolve === 'function' ? x.resolve({ id: c.id, dramaId: ctx.dramaId, index: ctx.index }) : { url: c.url, headers: c.headers };
      if (typeof m === 'string') m = { url: m };
      if (!m || !__hgAllowed(m.url, ['mediaOrigins', 'origins'])) throw new Error('HGhubX 媒体地址未声明: ' + (m && m.url));
      return m;
    }
  };
}
