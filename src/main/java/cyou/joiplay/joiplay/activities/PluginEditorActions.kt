/*
 * Saving is awaited with join(), and finishing the editor hangs off job completion, so the editor
 * closes whether the save succeeded, failed or was cancelled. Errors passed to the coroutine
 * handler are dropped.
 */
package cyou.joiplay.joiplay.activities

import cyou.joiplay.joiplay.models.MVPlugin
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.jvm.internal.Ref

// The plugin editor's save-and-close and list steps as ButtonClickListener (type 0)
// and PluginEditorRunnable call them.

/** Save failures are shown by the editor's own save job, so nothing more is done here. */
class ErrorExceptionHandler(@Suppress("UNUSED_PARAMETER") activity: PluginEditorActivity) :
    CoroutineExceptionHandler by IgnoreCoroutineExceptionHandler()

internal suspend fun saveAndClosePluginEditor(activity: PluginEditorActivity) {
    /**
     * join() suspends until the save job ends and does not rethrow the job's failure.
     */
    activity.savePluginsAsync().join()
}

/** Closes the editor once the save has ended. */
class PluginEditorOnCompletion(private val activity: PluginEditorActivity) : (Throwable?) -> Unit {
    override fun invoke(t: Throwable?) {
        activity.runOnUiThread { activity.finish() }
    }
}

/**
 * ref must hold a List of MVPlugin; the cast checks only that it is a List.
 */
@Suppress("UNCHECKED_CAST")
internal fun setupList(activity: PluginEditorActivity, ref: Ref.ObjectRef<*>) =
    PluginEditorActivity.setupList(activity, ref.element as List<MVPlugin>)
