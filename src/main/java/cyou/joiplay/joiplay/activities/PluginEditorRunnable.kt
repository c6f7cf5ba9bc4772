/*
 * Defers setupList for the plugin editor, passing the shared ref, so it can run later.
 */
package cyou.joiplay.joiplay.activities

import kotlin.jvm.internal.Ref

class PluginEditorRunnable(
    private val activity: PluginEditorActivity,
    private val ref: Ref.ObjectRef<*>
) : Runnable {
    override fun run() {
        setupList(activity, ref)
    }
}
