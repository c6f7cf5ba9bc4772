// Node.js and NW.js modules for games made for NW.js, answered by the player's NWJSApi bridge.
(function () {
  if (!window.NWJSApi || window.__nwjsApiLoaded) return;
  window.__nwjsApiLoaded = true;
  var api = window.NWJSApi;

  function toBuffer(text) {
    try {
      var value = JSON.parse(text);
      if (value && value.type === 'Buffer') {
        var bytes = new Uint8Array(value.data);
        bytes.toString = function (encoding) { return new TextDecoder(encoding || 'utf-8').decode(bytes); };
        return bytes;
      }
    } catch (e) { }
    return text;
  }

  function toData(data) {
    if (typeof data === 'string') return data;
    return JSON.stringify({ type: 'Buffer', data: Array.prototype.slice.call(new Uint8Array(data.buffer || data)) });
  }

  var fs = {
    readFileSync: function (path, options) {
      var encoding = typeof options === 'string' ? options : (options && options.encoding);
      var result = api.readFileSync(String(path), encoding || '');
      return encoding ? result : toBuffer(result);
    },
    writeFileSync: function (path, data) { api.writeFileSync(String(path), toData(data)); },
    appendFileSync: function (path, data) { api.appendFileSync(String(path), toData(data)); },
    copyFileSync: function (from, to) { api.copyFileSync(String(from), String(to)); },
    existsSync: function (path) { return api.existsSync(String(path)); },
    mkdirSync: function (path) { api.mkdirSync(String(path)); },
    unlinkSync: function (path) { api.unlinkSync(String(path)); },
    renameSync: function (from, to) { api.renameFileSync(String(from), String(to)); },
    readdirSync: function (path) { return JSON.parse(api.readdirSync(String(path))); },
    statSync: function (path) {
      path = String(path);
      return { isFile: function () { return api.isFile(path); }, isDirectory: function () { return api.isDir(path); }, size: api.getSize(path) };
    }
  };
  ['readFile', 'writeFile', 'unlink', 'mkdir', 'readdir'].forEach(function (name) {
    fs[name] = function () {
      var args = Array.prototype.slice.call(arguments);
      var callback = typeof args[args.length - 1] === 'function' ? args.pop() : function () { };
      try { callback(null, fs[name + 'Sync'].apply(fs, args)); } catch (e) { callback(e); }
    };
  });

  var path = {
    sep: '/',
    join: function () { return api.normalizePath(Array.prototype.join.call(arguments, '/')); },
    normalize: function (p) { return api.normalizePath(String(p)); },
    dirname: function (p) { p = String(p); var i = p.lastIndexOf('/'); return i > 0 ? p.substring(0, i) : (i === 0 ? '/' : '.'); },
    basename: function (p, ext) { p = String(p); var b = p.substring(p.lastIndexOf('/') + 1); return ext && b.slice(-ext.length) === ext ? b.slice(0, -ext.length) : b; },
    extname: function (p) { p = path.basename(p); var i = p.lastIndexOf('.'); return i > 0 ? p.substring(i) : ''; },
    resolve: function () { return path.join.apply(null, arguments); }
  };

  var modules = {
    fs: fs,
    path: path,
    os: { platform: function () { return 'android'; }, homedir: function () { return api.execDir(); }, tmpdir: function () { return api.execDir(); } },
    'nw.gui': { App: { quit: function () { api.finishGame(); }, argv: [] }, Window: { get: function () { return { on: function () { }, close: function () { api.finishGame(); }, showDevTools: function () { } }; } }, Shell: { openExternal: function (url) { api.openUrl(url); } } }
  };

  window.require = function (name) {
    if (modules.hasOwnProperty(name)) return modules[name];
    throw new Error('Cannot find module ' + name);
  };
  window.nw = modules['nw.gui'];
})();
