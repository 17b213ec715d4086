package com.evdarix.mlks.module.kiosk.catalog

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.config.KSConfiguration
import io.realm.RealmChangeListener
import io.realm.RealmResults

/**
 * The catalogue's state: the catalogue titles its marketing carousel points at, told again on
 * each change, or no live data at all when the configuration has no carousel for the catalogue.
 */
class CatalogViewModel(configuration: KSConfiguration) : ViewModel() {
    private val titles: RealmResults<KCTitle>? =
        configuration.marketingCarouselViewSourceUrlForCatalog()?.let {
            Utils.getRealmInstance().where(KCTitle::class.java).equalTo("inCatalog", true).findAll()
        }
    private val listener = RealmChangeListener<RealmResults<KCTitle>> { carousel.value = it }
    private val carousel = MutableLiveData<RealmResults<KCTitle>>()

    val carouselLiveData: LiveData<RealmResults<KCTitle>>? = titles?.let {
        it.addChangeListener(listener)
        carousel
    }

    override fun onCleared() {
        titles?.removeChangeListener(listener)
    }
}

class CatalogViewModelFactory(private val configuration: KSConfiguration) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = CatalogViewModel(configuration) as T
}
