package evdarix.onereader

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.evdarix.onereader.data.session.ReaderSession
import com.evdarix.onereader.data.session.ReaderSessionBinder

/**
 * Base of the reader activities. The session travels in the intent (see [attachSession]) and is
 * kept in the activity-scoped [ReaderSessionViewModel] that the reader fragments share.
 */
open class BaseReaderActivity : AppCompatActivity() {

    val readerSession: ReaderSession?
        get() = ViewModelProvider(this, ReaderSessionViewModel.factory(ReaderSessionBinder.get(intent)))[ReaderSessionViewModel::class.java].session

    companion object {
        fun attachSession(intent: Intent, readerSession: ReaderSession) {
            intent.putExtras(ReaderSessionBinder.from(readerSession))
        }
    }
}
