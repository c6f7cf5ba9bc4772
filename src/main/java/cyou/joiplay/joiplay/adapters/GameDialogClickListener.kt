/*
 * One click-listener type serves four dialogs. Each secondary constructor fixes a mode number and
 * packs its arguments into four untyped slots plus a ref, each in its own order. onClick casts the
 * slots back by mode: mode 0 builds a game-type picker, and modes 1, 2 and 3 call LauncherFragment
 * or SettingsFragment routines. A constructor and its onClick branch must agree on slot order, or
 * the click fails with ClassCastException.
 */
package cyou.joiplay.joiplay.adapters

import android.content.Context
import android.view.View
import android.widget.Button
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputLayout
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.fragments.LauncherFragment
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.fragments.SettingsFragment
import kotlin.jvm.internal.Ref

// Shared click listener; the mode selects which captured values are used
class GameDialogClickListener private constructor(
	private val mode: Int,
	private val first: Any?,
	private val second: Any?,
	private val third: Any?,
	private val fourth: Any?,
	private val ref: Ref.ObjectRef<*>
) : View.OnClickListener {

	/**
	 * Mode 0 keeps the game-type ref in ref and the other four values in constructor order.
	 */
	constructor(context: Context, typesMap: Map<String, String>, game: Game,
				gameType: Ref.ObjectRef<String?>, button: Button
	): this(0, context, typesMap, game, button, gameType)

	/**
	 * Mode 1 moves the checkbox into the second slot ahead of the fragment, which matches the cast
	 * order in onClick.
	 */
	constructor(dialog: MaterialDialog, ref: Ref.ObjectRef<*>, checkBox: MaterialCheckBox,
				fragment: LauncherFragment, inputLayout: TextInputLayout
	): this(1, dialog, checkBox, fragment, inputLayout, ref)

	/**
	 * Mode 2 stores fragment, otherRef, inputLayout and dialog in that order, and the ref
	 * parameter becomes ref.
	 */
	constructor(dialog: MaterialDialog, fragment: LauncherFragment, inputLayout: TextInputLayout,
				ref: Ref.ObjectRef<*>, otherRef: Ref.ObjectRef<*>
	): this(2, fragment, otherRef, inputLayout, dialog, ref)

	/**
	 * Mode 3 puts the map in the second slot, before both lists.
	 */
	constructor(fragment: SettingsFragment, firstList: List<*>, secondList: List<*>,
				map: Map<*, *>, ref: Ref.ObjectRef<*>
	): this(3, fragment, map, firstList, secondList, ref)

	@Suppress("UNCHECKED_CAST")
	override fun onClick(v: View) {
		when (mode) {
			0 -> {
				val context = first as Context
				val typesMap = second as Map<String, String>
				val game = third as Game
				val button = fourth as Button
				val gameType = ref as Ref.ObjectRef<String?>
				val dialog = MaterialDialog(context)
				val currentType = typesMap[game.type]
				// An unknown game type falls back to the first value, so the initial selection is
				// index 0. With {a→A, b→B} and type "b", the index is 1. An empty map makes
				// first() throw.
				val initialIndex = typesMap.values.indexOf(currentType ?: typesMap.values.first())
				// The picker writes its choice through gameType and the button, so the result
				// reaches the dialog that owns the ref.
				dialog.listItemsSingleChoice(
					items = typesMap.values.toList(),
					initialSelection = initialIndex,
					selection = GameTypeSelectedAction(gameType, typesMap, button)
				)
				dialog.show()
			}
			1 -> LauncherFragment.applyFilter(first as MaterialDialog, ref, second as MaterialCheckBox,
				third as LauncherFragment, fourth as TextInputLayout)
			2 -> LauncherFragment.submitAddGame(ref, first as LauncherFragment, second as Ref.ObjectRef<*>,
				third as TextInputLayout, fourth as MaterialDialog)
			else -> (first as SettingsFragment).showScreenTimeoutDialog(third as List<Int>,
				fourth as List<String>, second as Map<String, Int>, ref as Ref.ObjectRef<Settings>)
		}
	}
}
