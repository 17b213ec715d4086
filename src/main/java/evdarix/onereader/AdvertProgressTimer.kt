package evdarix.onereader

import android.os.CountDownTimer

/**
 * Counts down the time a page advert stays on screen, one tick a second on the main thread:
 * [ProgressListener.onProgress] gets the elapsed share in percent (0..100) and the duration in
 * seconds, then [ProgressListener.onComplete] follows the last tick.
 */
class AdvertProgressTimer(
    private val timeToPresentInSeconds: Int,
    private val listener: ProgressListener,
) {
    interface ProgressListener {
        fun onProgress(progress: Int, total: Int)
        fun onComplete()
    }

    private var timer: CountDownTimer? = null

    fun start() {
        cancel()
        if (timeToPresentInSeconds <= 0) {
            listener.onComplete()
            return
        }
        val total = timeToPresentInSeconds
        timer = object : CountDownTimer(total * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds elapsed: the first tick comes at once, with 0
                val elapsed = total - ((millisUntilFinished + 999) / 1000).toInt()
                listener.onProgress(elapsed * 100 / total, total)
            }

            override fun onFinish() {
                listener.onProgress(100, total)
                listener.onComplete()
            }
        }.start()
    }

    fun cancel() {
        timer?.cancel()
        timer = null
    }
}
