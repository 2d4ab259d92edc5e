package app.media.player.ui

/** Whether the player screen is locked; shared by the screen and its touch listener. */
class LockState {
    var locked = false
}
