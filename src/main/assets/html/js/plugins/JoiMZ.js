//=============================================================================
// JoiMZ.js
//=============================================================================

/*:
 * @target MZ
 * @plugindesc Modifications for MZ
 *
 * @help Keeps the save files through the player's NWJSApi bridge, in the game's
 * save folder, under MZ's own names (<saveName>.rmmzsave).
 */

(function() {

    function fileName(saveName) {
        return saveName + '.rmmzsave';
    }

    StorageManager.isLocalMode = function() {
        return true;
    };

    StorageManager.saveToLocalFile = function(saveName, zip) {
        return new Promise(function(resolve) {
            NWJSApi.saveFile(fileName(saveName), zip);
            resolve();
        });
    };

    StorageManager.loadFromLocalFile = function(saveName) {
        return new Promise(function(resolve, reject) {
            var name = fileName(saveName);
            if (NWJSApi.isFileExists(name)) {
                resolve(NWJSApi.getFile(name));
            } else {
                reject(new Error('Save data not found: ' + name));
            }
        });
    };

    StorageManager.localFileExists = function(saveName) {
        return NWJSApi.isFileExists(fileName(saveName));
    };

    StorageManager.removeLocalFile = function(saveName) {
        NWJSApi.removeFile(fileName(saveName));
    };

})();
