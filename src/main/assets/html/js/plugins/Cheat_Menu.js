//=============================================================================
// Cheat_Menu.js
//=============================================================================

/*:
 * @target MZ
 * @plugindesc Cheat Menu
 *
 * @help The 1 key (the on-screen pad's Cheat menu item), pressed on the map,
 * opens a menu with two commands: Gold +1000 and Recover all.
 */

(function() {

    Input.keyMapper[49] = 'cheat';

    var _Scene_Map_update = Scene_Map.prototype.update;
    Scene_Map.prototype.update = function() {
        _Scene_Map_update.call(this);
        if (Input.isTriggered('cheat') && !SceneManager.isSceneChanging()) {
            SceneManager.push(Scene_CheatMenu);
        }
    };

    function Window_CheatCommand() {
        this.initialize.apply(this, arguments);
    }

    Window_CheatCommand.prototype = Object.create(Window_Command.prototype);
    Window_CheatCommand.prototype.constructor = Window_CheatCommand;

    Window_CheatCommand.prototype.makeCommandList = function() {
        this.addCommand('Gold +1000', 'gold');
        this.addCommand('Recover all', 'recover');
    };

    function Scene_CheatMenu() {
        this.initialize.apply(this, arguments);
    }

    Scene_CheatMenu.prototype = Object.create(Scene_MenuBase.prototype);
    Scene_CheatMenu.prototype.constructor = Scene_CheatMenu;

    Scene_CheatMenu.prototype.create = function() {
        Scene_MenuBase.prototype.create.call(this);
        if (Utils.RPGMAKER_NAME === 'MZ') {
            // MZ's Window_Command takes a Rectangle
            var rect = new Rectangle(0, this.mainAreaTop(), 240, this.calcWindowHeight(2, true));
            this._commandWindow = new Window_CheatCommand(rect);
        } else {
            this._commandWindow = new Window_CheatCommand(0, 0);
        }
        this._commandWindow.setHandler('gold', this.commandGold.bind(this));
        this._commandWindow.setHandler('recover', this.commandRecover.bind(this));
        this._commandWindow.setHandler('cancel', this.popScene.bind(this));
        this.addWindow(this._commandWindow);
    };

    Scene_CheatMenu.prototype.commandGold = function() {
        $gameParty.gainGold(1000);
        this._commandWindow.activate();
    };

    Scene_CheatMenu.prototype.commandRecover = function() {
        $gameParty.members().forEach(function(actor) {
            actor.recoverAll();
        });
        this._commandWindow.activate();
    };

})();
