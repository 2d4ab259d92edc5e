package app.media.player.filepicker.model

/** Where the file picker starts browsing and which files it lists. */
class PickerConfig(val rootPath: String, val fileTypes: List<FileType>) {
    class Builder {
        var rootPath: String? = null
        var fileTypes: ArrayList<FileType>? = null

        fun build() = PickerConfig(rootPath!!, fileTypes.orEmpty())
    }
}
