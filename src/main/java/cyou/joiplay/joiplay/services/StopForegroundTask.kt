/*
 * Runnable that takes the given UpdateService out of foreground state, removing its notification.
 */
package cyou.joiplay.joiplay.services

class StopForegroundTask(private val service: UpdateService): Runnable {
    override fun run() {
        service.stopForeground(true)
    }
}
