/*
 * Shows a countdown ad element and reports to the event callback when the countdown ends. The
 * CountdownView is built with its finish listener attached, so completion is wired before any call
 * to show or start it. The host then starts the countdown with a time string, which is parsed
 * before the view is given its duration. Pause stops the view before the base form pauses, and
 * resume restarts it only after the base form resumes.
 */
package io.bidmachine.rendering.internal.adform.countdown

import android.content.Context
import android.view.View
import io.bidmachine.rendering.Repository
import io.bidmachine.rendering.internal.ErrorLogger
import io.bidmachine.rendering.internal.adform.AdFormListener
import io.bidmachine.rendering.internal.adform.BaseAdForm
import io.bidmachine.rendering.internal.detector.brokencreative.BrokenCreativeDetector
import io.bidmachine.rendering.internal.event.EventCallback
import io.bidmachine.rendering.internal.view.CountdownView
import io.bidmachine.rendering.model.AdElementParams
import io.bidmachine.rendering.utils.NumberUtils

class CountdownAdForm(
    context: Context,
    assetsHolder: Any,
    repository: Repository,
    adElementParams: AdElementParams,
    adFormListener: AdFormListener,
    eventCallback: EventCallback,
    brokenCreativeDetector: BrokenCreativeDetector?
) : BaseAdForm(context, assetsHolder, repository, adElementParams, adFormListener, eventCallback, brokenCreativeDetector) {

    private val countdownView = CountdownView(context).apply {
        setListener(CountdownFinishListener())
    }

    override fun getView(): View = countdownView

    override fun showContent() {
        countdownView.show()
    }

    override fun startCountdown(startTimeString: String?) {
        // If the string cannot be parsed, the error is logged and the view is neither given a
        // duration nor started.
        val startTime = NumberUtils.parseInteger(startTimeString) ?: run {
            ErrorLogger.log("Can't obtain time to start")
            return
        }
        countdownView.setDuration(startTime.toInt())
        countdownView.start()
    }

    override fun reportShown() {
        // Notifies the form listener directly, passing this form.
        getAdFormListener().onAdFormShown(this)
    }

    override fun pause() {
        countdownView.pause()
        super.pause()
    }

    override fun resume() {
        super.resume()
        countdownView.resume()
    }

    /**
     * Declared inner so it can reach the outer form's getEventCallback.
     */
    private inner class CountdownFinishListener : CountdownView.Listener {
        override fun onFinished() {
            getEventCallback().onCountdownFinished()
        }
    }
}
