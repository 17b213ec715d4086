package evdarix.onereader

/** Something holding resources (threads, bitmaps) that must be let go of explicitly. */
interface Destroyable {
    fun destroy()
}
