package evdarix.milibrisreader

/** Rounds half up to the nearest Int, as the reader's page geometry expects. */
fun Float.roundToInt(): Int = Math.round(this)
