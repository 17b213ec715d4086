/*
 * Turns changes to the connected member into a Flow of Result values. At construction the class
 * subscribes to the member store on the IO scheduler and posts each member, or the error, into one
 * LiveData, which invoke exposes as a Flow. The subscription is disposed in finalize.
 */
package com.evdarix.mlks.module.offers.usecase

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import com.evdarix.lib.mlkc.dependencies.stores.member.IMemberStore
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.utilities.Optional
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

class FetchMemberUseCaseImpl @Inject constructor(memberStore: IMemberStore) : FetchMemberUseCase {

    private val resultLiveData = MutableLiveData<Result<KCMember?>>()
    private val subscription: Disposable

    init {
        subscription = memberStore
            .observeOnConnectedMemberChanges()
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe({ postMemberResult(it) }, { postFailure(it) })
    }

    private fun postMemberResult(optional: Optional<KCMember>) {
        // An empty Optional is posted as success(null), so collectors see a missing member as a
        // success and not as a failure.
        resultLiveData.postValue(Result.success(optional.value))
    }

    private fun postFailure(e: Throwable) {
        resultLiveData.postValue(Result.failure(e))
    }

    @Suppress("unused")
    protected fun finalize() {
        subscription.dispose()
    }

    override fun invoke(): Flow<Result<KCMember?>> = resultLiveData.asFlow()
}
