//=============================================================================
// CopyText.js
//=============================================================================

/*:
 * @target MZ
 * @plugindesc Copy texts from windows.
 *
 * @help Each message that the message window starts showing is copied to the
 * clipboard, its control codes resolved or dropped.
 */

(function() {

    var _Window_Message_startMessage = Window_Message.prototype.startMessage;
    Window_Message.prototype.startMessage = function() {
        _Window_Message_startMessage.call(this);
        var text = this.convertEscapeCharacters($gameMessage.allText());
        // what is left after the conversion: \x1b with a code such as C[2], or with one sign
        text = text.replace(/\x1b[A-Z]+(\[[^\]]*\])?/gi, '').replace(/\x1b./g, '');
        NWJSApi.setClipboard(text);
    };

})();
