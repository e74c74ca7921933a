/*
 * The globals that modules use, built on the host's one entry __native(a, b) (HostApi.call) and
 * __sourceId (the module's id). Runs before every module, the same under Rhino and QuickJS, so it
 * keeps to ES5.
 */
var __host = function (a, b) {
  var r = JSON.parse(__native(a, typeof b === 'string' ? b : JSON.stringify(b)));
  if (!r.ok) throw new Error(r.error);
  return r.value;
};

// request(url, {method, headers, body, timeoutMs, redirect}) answers {status, ok, headers, body, url};
// a body that is not a string goes as JSON. get/post/json answer the body and throw unless 2xx.
var http = {
  request: function (url, options) {
    var o = {}, h = {}, k;
    for (k in options || {}) o[k] = options[k];
    for (k in o.headers || {}) h[k] = String(o.headers[k]);
    if (o.body != null && typeof o.body !== 'string') {
      o.body = JSON.stringify(o.body);
      if (!Object.keys(h).some(function (n) { return n.toLowerCase() === 'content-type'; })) h['Content-Type'] = 'application/json';
    }
    o.headers = h;
    var r = __host(String(url), o);
    r.ok = r.status >= 200 && r.status < 300;
    return r;
  },
  get: function (url, options) { return http.body(http.request(url, options)); },
  post: function (url, body, options) {
    var o = {}, k;
    for (k in options || {}) o[k] = options[k];
    o.method = o.method || 'POST';
    o.body = body;
    return http.body(http.request(url, o));
  },
  json: function (url, options) { return JSON.parse(http.get(url, options)); },
  body: function (r) {
    if (!r.ok) throw new Error('HTTP ' + r.status + ': ' + r.url);
    return r.body;
  }
};

// Per-module storage of JSON values, kept across calls.
var storage = {
  get: function (key) {
    var v = __host('storage.get', String(key));
    return v == null ? null : JSON.parse(v);
  },
  set: function (key, value) { __host('storage.set', { key: String(key), value: JSON.stringify(value === undefined ? null : value) }); }
};

// For catalogPage: whether this is a later page, and whether the page already shows an id.
var catalog = {
  laterPage: function () { return __host('catalog.laterPage', ''); },
  known: function (id) { return __host('catalog.known', String(id)); }
};

// throw loginRequired('...') reaches the page as an error with loginRequired=true.
function loginRequired(message) {
  var e = new Error(message || '需要登录');
  e.loginRequired = true;
  return e;
}
