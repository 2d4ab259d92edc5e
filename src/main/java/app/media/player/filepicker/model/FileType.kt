package app.media.player.filepicker.model

/** Files whose name ends with [extension] are listed with [icon]. */
class FileType(val extension: String, val icon: Int)
