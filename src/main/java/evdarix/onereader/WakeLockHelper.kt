package evdarix.onereader

import android.content.Context
import android.os.PowerManager

/**
 * Crée les [PowerManager.WakeLock] utilisés par l'application.
 *
 * Les sous-classes peuvent se déclarer indisponibles via [isAvailable] ;
 * [findAvailable] retourne la première implémentation disponible.
 */
open class WakeLockHelper {

    /**
     * Retourne `true` si ce helper est utilisable. L'implémentation de base l'est toujours.
     */
    open val isAvailable: Boolean get() = true

    /**
     * Crée (et n'acquiert pas) un [PowerManager.WakeLock] partiel.
     *
     * @param context Contexte utilisé pour récupérer [PowerManager].
     * @param tag Nom du tag du wake lock.
     */
    open fun createWakeLock(context: Context, tag: String): PowerManager.WakeLock =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            tag
        )

    /**
     * The order sets priority: PartialWakeLockHelper is tried first. The base helper's isAvailable
     * is always true, so the last entry acts as the fallback and first finds a match.
     */
    companion object {
        /**
         * Retourne le premier [WakeLockHelper] dont [WakeLockHelper.isAvailable] est
         * `true`, ou lève [NoSuchElementException] si aucun n'est disponible.
         */
        fun findAvailable(): WakeLockHelper = listOf(
            PartialWakeLockHelper(),
            WakeLockHelper()
        ).first { it.isAvailable }
    }
}
