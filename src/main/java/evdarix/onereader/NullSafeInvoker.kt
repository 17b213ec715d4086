/*
 * Runs a block only when every argument is non-null, passing them in as non-null values. It
 * returns the block's result, or null when it skips the block.
 */
package evdarix.onereader

fun <A : Any, B : Any> runIfAllNonNull2(
        p1: A?,
        p2: B?,
        block: (p1: A, p2: B) -> Any?): Any? {

    if (p1 != null && p2 != null)
        return block.invoke(p1, p2)

    return null

}

fun runIfAllNonNull3(
        p1: Any?,
        p2: Any?,
        p3: Any?,
        block: (p1: Any, p2: Any, p3: Any) -> Any?): Any? {

    // A block that returns null and a skipped block give the same result.
    if (p1 != null && p2 != null && p3 != null)
        return block.invoke(p1, p2, p3)

    return null

}
