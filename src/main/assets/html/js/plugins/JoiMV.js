//=============================================================================
// JoiMV.js
//=============================================================================

/*:
 * @plugindesc Replace StorageManager functions with JoiPlayer functions
 *
 * @help Keeps the save files through the player's NWJSApi bridge, in the game's
 * save folder, under MV's own names, so saves copied from a PC carry over.
 */

(function() {

    function saveName(savefileId) {
        if (savefileId < 0) {
            return 'config.rpgsave';
        } else if (savefileId === 0) {
            return 'global.rpgsave';
        } else {
            return 'file' + savefileId + '.rpgsave';
        }
    }

    StorageManager.isLocalMode = function() {
        return true;
    };

    StorageManager.saveToLocalFile = function(savefileId, json) {
        NWJSApi.saveFile(saveName(savefileId), LZString.compressToBase64(json));
    };

    StorageManager.loadFromLocalFile = function(savefileId) {
        var name = saveName(savefileId);
        if (!NWJSApi.isFileExists(name)) {
            return null;
        }
        return LZString.decompressFromBase64(NWJSApi.getFile(name));
    };

    StorageManager.localFileExists = function(savefileId) {
        return NWJSApi.isFileExists(saveName(savefileId));
    };

    StorageManager.removeLocalFile = function(savefileId) {
        NWJSApi.removeFile(saveName(savefileId));
    };

})();
