package com.evdarix.lib.mlkc.dependencies.managers.tracking

/** A service that receives the app's events. */
interface ITrackingService : ITrackingManager.Service {
    fun onTrackEvent(event: Any)
}
