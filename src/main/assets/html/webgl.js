// RPG Maker draws with WebGL only when the WebGL setting is on; otherwise it uses the canvas renderer.
(function () {
  if (!window.NWJSApi) return;
  window.addEventListener('load', function () {
    if (window.SceneManager && !window.NWJSApi.isWebGL()) {
      SceneManager.preferableRendererType = function () { return 'canvas'; };
    }
  });
})();
