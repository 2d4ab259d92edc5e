package app.loader

import androidx.lifecycle.MutableLiveData

/** Raised while a scan runs; the scanners clear them when they finish. */
object LoaderState {
    val musicLoading = MutableLiveData<Boolean>()
    val videoLoading = MutableLiveData<Boolean>()
}
