package com.evdarix.domain.debug.dbviewer

import com.evdarix.lib.mlkc.utilities.Utils
import io.realm.RealmObject

/**
 * The model classes of the app's Realm, sorted by name.
 */
class GetAllDBClassesUseCase {

    @Suppress("UNCHECKED_CAST")
    operator fun invoke(): List<Class<out RealmObject>> =
        Utils.getRealmConfiguration().realmObjectClasses
            .filter { RealmObject::class.java.isAssignableFrom(it) }
            .map { it as Class<out RealmObject> }
            .sortedBy { it.simpleName }
}
