package pip

/** Whether the player screen is in picture-in-picture mode. */
class PipModeState {
    var inPictureInPicture = false
        private set

    fun update(value: Boolean) {
        inPictureInPicture = value
    }

    companion object {
        val current = PipModeState()
    }
}
