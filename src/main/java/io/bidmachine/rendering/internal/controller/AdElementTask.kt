package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.AdElement
import io.bidmachine.rendering.internal.ErrorLogger
import io.bidmachine.rendering.utils.taskmanager.Task

/**
 * Wraps a single AdElement so that its processing can be run as a Task.
 */
class AdElementTask(
    private val adElement: AdElement
) : Task() {

    override fun run() {
        // Every Throwable from process, errors included, goes to ErrorLogger rather than
        // propagating out of run.
        try {
            adElement.process()
        } catch (throwable: Throwable) {
            ErrorLogger.log(throwable)
        }
    }

}
