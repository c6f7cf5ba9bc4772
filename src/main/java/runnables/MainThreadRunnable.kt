/*
 * Holds an update check's outcome to be run later. Any type but 1, or an empty list, does nothing,
 * and notifications follow list order.
 */
package runnables

import cyou.joiplay.joiplay.notification.AppUpdateNotification
import cyou.joiplay.joiplay.services.UpdateService

/**
 * Runs the update check's result on the main thread: type 1 posts one notification per update.
 */
class MainThreadRunnable(
    private val service: UpdateService,
    private val type: Int,
    private val updates: List<UpdateService.Update>
) : Runnable {
    override fun run() {
        if (type == 1) {
            for (update in updates) AppUpdateNotification(service, update).show()
        }
    }
}
