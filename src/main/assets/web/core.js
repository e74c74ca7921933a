// Wraps the native bridge: bridge.post(method, paramsJson, id) is answered through
// window.bridgeReply(id, reply) and events arrive through window.bridgeEvent(event, data).
(function () {
  var nextId = 1, pending = {}, listeners = {};
  var log = document.getElementById('log');
  function show(line) { log.textContent = line + '\n' + log.textContent; }
  window.call = function (method, params) {
    var id = nextId++;
    return new Promise(function (resolve) {
      pending[id] = resolve;
      window.bridge.post(method, JSON.stringify(params || {}), id);
    });
  };
  window.on = function (event, fn) { (listeners[event] = listeners[event] || []).push(fn); };
  window.bridgeReply = function (id, reply) {
    var resolve = pending[id];
    delete pending[id];
    show('reply ' + id + ' ' + JSON.stringify(reply));
    if (resolve) resolve(reply);
  };
  window.bridgeEvent = function (event, data) {
    show('event ' + event + ' ' + JSON.stringify(data));
    (listeners[event] || []).forEach(function (fn) { fn(data); });
  };
  on('navigate', function (data) { document.getElementById('page').textContent = data.page; });
  document.getElementById('send').onclick = function () {
    var params;
    try { params = JSON.parse(document.getElementById('params').value || '{}'); } catch (e) { show('bad JSON: ' + e.message); return; }
    call(document.getElementById('method').value.trim(), params);
  };
  call('page.ready');
})();
