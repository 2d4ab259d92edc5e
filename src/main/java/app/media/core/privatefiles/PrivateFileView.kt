package app.media.core.privatefiles

/** A screen that lists one private folder in its recyclerView. */
interface PrivateFileView
