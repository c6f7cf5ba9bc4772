/*
 * Wraps a fragment so its postRefresh can be passed as a no-argument callback.
 */
package cyou.joiplay.joiplay.fragments

internal class PostRefresh(private val fragment: LauncherFragment) : () -> Unit {
    override fun invoke() {
        fragment.postRefresh()
    }
}
