// Globals an NW.js page expects besides require.
(function () {
  if (!window.NWJSApi) return;
  window.global = window.global || window;
  window.process = window.process || {
    platform: 'android',
    env: {},
    argv: [],
    versions: { node: '12.0.0', nw: '0.32.0' },
    cwd: function () { return window.NWJSApi.execDir(); },
    mainModule: { filename: window.NWJSApi.execDir() + '/index.html' },
    exit: function () { window.NWJSApi.finishGame(); },
    on: function () { }
  };
})();
