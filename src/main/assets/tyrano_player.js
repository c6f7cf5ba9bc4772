// Loaded into the head of a TyranoBuilder game: tells the game it runs in the Android player and
// keeps its saves in the player's storage through NWJSApi.
(function () {
  window.TYRANO_PLAYER = 'android';
  if (!window.NWJSApi) return;
  var storage = window.localStorage;
  var getItem = storage.getItem.bind(storage);
  var setItem = storage.setItem.bind(storage);
  storage.getItem = function (key) {
    var value = window.NWJSApi.getStorage(key);
    return value ? value : getItem(key);
  };
  storage.setItem = function (key, value) {
    window.NWJSApi.setStorage(key, String(value));
    setItem(key, value);
  };
})();
