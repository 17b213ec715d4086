/*
 * Holds the screen state for an authenticated web page: the user token, whether login was
 * requested or cancelled, and whether the page has loaded. At startup it reads the main
 * authenticated member's token, then keeps it current from a member stream. The screen sends
 * events through onEvent, and only a Created event hooks up the root activity's events, so
 * cancelled logins are noticed only after Created. Every change goes through one MutableStateFlow,
 * which is exposed read-only as stateFlow.
 */
package com.evdarix.app.webview

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.module.offers.usecase.FetchMemberUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class AuthenticatedViewModel @Inject constructor(
    private val fetchMemberUseCase: FetchMemberUseCase
) : ViewModel() {

    data class AuthenticatedState(
        val userToken: String? = null,
        val loginRequested: Boolean = false,
        val loginRequestCancelled: Boolean = false,
        val isPageLoaded: Boolean = false
    )

    sealed interface AuthenticatedEvent {
        object LoginRequested : AuthenticatedEvent
        object PageLoaded : AuthenticatedEvent
        data class Created(val rootActivity: KSRootActivity) : AuthenticatedEvent
    }

    /**
     * Subscription to the root activity's events; it is replaced on each Created event and
     * disposed in onCleared.
     */
    private var subscription: Disposable? = null

    private val _stateFlow = MutableStateFlow(AuthenticatedState())

    init {
        viewModelScope.launch {
            val initialToken = KCMember.getMainAuthenticatedMember()
                ?.let(::extractUserToken)
            updateUserToken(initialToken)

            // Started only after the initial token has been applied, so later values from the
            // member stream always come after the stored token.
            viewModelScope.launch {
                fetchMemberUseCase().collect { member ->
                    updateUserToken(member.getOrNull()?.let(::extractUserToken))
                }
            }
        }
    }

    private fun extractUserToken(member: KCMember): String? =
        KCMember.getInfo(member)?.get("token_user") as? String

    /**
     * A non-null token marks login as requested and clears any cancellation. A null token leaves
     * both login flags as they are. Either way isPageLoaded is reset, so the page must report
     * loading again.
     */
    private fun updateUserToken(userToken: String?) {
        if (userToken != null) {
            _stateFlow.update { it.copy(userToken = userToken, loginRequested = true, loginRequestCancelled = false, isPageLoaded = false) }
        } else {
            _stateFlow.update { it.copy(userToken = null, isPageLoaded = false) }
        }
    }

    val stateFlow: Flow<AuthenticatedState>
        get() = _stateFlow

    override fun onCleared() {
        super.onCleared()
        subscription?.dispose()
    }

    fun onEvent(event: AuthenticatedEvent): Job =
        viewModelScope.launch {
            when (event) {
                AuthenticatedEvent.PageLoaded ->
                    _stateFlow.update { it.copy(isPageLoaded = true) }

                is AuthenticatedEvent.Created -> {
                    // Disposing first keeps a single listener if Created arrives more than once.
                    subscription?.dispose()
                    subscription = event.rootActivity.ksEvents.subscribe(::onKsEvent)
                }

                AuthenticatedEvent.LoginRequested -> _stateFlow.update { it.copy(loginRequested = true, loginRequestCancelled = false, isPageLoaded = false) }
            }
        }

    private fun onKsEvent(event: KSEvent) {
        when (event.event) {
            KSEvent.Event.CORE_CANCELLED_LOGIN -> _stateFlow.update {
                // A cancellation counts only while a login is pending with no token. For example,
                // loginRequested true and token null sets loginRequestCancelled; with a token
                // present, only isPageLoaded is reset.
                if (it.loginRequested && it.userToken == null) {
                    it.copy(loginRequestCancelled = true, isPageLoaded = false)
                } else {
                    it.copy(isPageLoaded = false)
                }
            }
            else -> {}
        }
    }
}
