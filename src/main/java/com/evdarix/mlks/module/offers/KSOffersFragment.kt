/*
 * Shows subscription offers in a Compose view hosted by this fragment, and shows a snackbar for
 * each billing event. onCreate obtains KSOffersViewModel, and onViewCreated then collects the view
 * model's terms and events flows while the view is started, writing each value into two
 * MutableState fields. The Compose content reads those fields: the offer state drives the Offers
 * composable, whose callbacks forward to view model methods, and each non-null event becomes
 * SnackBarData shown in a snackbar, after which consumeEvent is called. The view model must be
 * assigned in onCreate before any view exists, since both the callbacks and the collectors read
 * it.
 */
package com.evdarix.mlks.module.offers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.evdarix.mlks.R
import com.evdarix.mlks.module.offers.state.OffersState
import com.evdarix.mlks.module.offers.ui.MarketingOfferDefaults
import com.evdarix.mlks.module.offers.ui.NoOffersDefaults
import com.evdarix.mlks.module.offers.ui.OfferDefaults
import com.evdarix.mlks.module.offers.ui.OfferTitlesDefaults
import com.evdarix.mlks.module.offers.ui.Offers
import com.evdarix.mlks.module.offers.ui.OffersDefaults
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

/**
 * Fragment for managing offers.
 */
@AndroidEntryPoint
class KSOffersFragment : Hilt_KSOffersFragment() {

    /**
     * Data class representing a snackbar message.
     */
    data class SnackBarData(
        val message: Int,
        val title: Int? = null,
    )

    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException,
     * which the fragment lifecycle avoids because onCreateView and onViewCreated run later.
     */
    private lateinit var viewModel: KSOffersViewModel

    // State variables observing offers and offer events
    private val offersState: MutableState<OffersState> = mutableStateOf(OffersState.Loading)
    /**
     * Null means there is no event to show. Both holders are fragment fields rather than
     * remembered composition state, so their values outlive a recreated view, and being snapshot
     * state, writes to them recompose whatever composition reads them.
     */
    private val offersEvent: MutableState<OffersState.OffersEvent?> = mutableStateOf(null)

    /**
     * Converts an OffersEvent to SnackBarData.
     *
     * @return SnackBarData with appropriate message and title.
     */
    private fun OffersState.OffersEvent.toSnackBarData(): SnackBarData {
        // This when is an expression with no else branch, so it must cover every OffersEvent case,
        // and a new case fails to compile until it gets a mapping here. Only SubscribeSuccess sets
        // a title; the other four show just a message.
        return when (this) {
            OffersState.OffersEvent.LoadingError -> SnackBarData(message = R.string.subscription_billing_error_subscriptions_google)

            OffersState.OffersEvent.AccountCancelled -> SnackBarData(
                message = R.string.subscription_billing_error_account_cancelled
            )

            OffersState.OffersEvent.SubscribeCancelled -> SnackBarData(
                message = R.string.subscription_billing_error_purchase_cancelled
            )

            OffersState.OffersEvent.SubscribeError -> SnackBarData(
                message = R.string.subscription_billing_error_purchase_google
            )

            OffersState.OffersEvent.SubscribeSuccess -> SnackBarData(
                title = R.string.subscription_billing_purchase_confirmed_title,
                message = R.string.subscription_billing_purchase_confirmed_subtitle
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ViewModelProvider(this) scopes the view model to the fragment rather than to its view,
        // so it is the same instance across view recreation.
        viewModel = ViewModelProvider(this)[KSOffersViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The superclass result is discarded; the ComposeView built below is the view this
        // fragment returns.
        super.onCreateView(inflater, container, savedInstanceState)

        return ComposeView(requireContext()).apply {
            setContent {
                MaterialTheme {
                    val snackbarHostState = remember { SnackbarHostState() }
                    val coroutineScope = rememberCoroutineScope()
                    // Remembering the fragment's own state objects and reading them through
                    // delegation subscribes this composition to them, so each write from the
                    // collectors in onViewCreated recomposes it.
                    val state by remember { offersState }
                    val event by remember { offersEvent }
                    // Snackbar data for each shown event, keyed by the string passed to showSnackbar.
                    val pendingSnackBars = remember { mutableMapOf<String, SnackBarData>() }

                    // This effect restarts whenever the event changes and skips null. showSnackbar
                    // suspends until the snackbar is dismissed or times out, so consumeEvent runs
                    // only after it is gone. The string passed is never displayed; the host content
                    // below uses it only to look up the snackbar data of that event.
                    LaunchedEffect(event) {
                        val current = event
                        if (current != null) {
                            // The same event always yields the same key, so a repeated event
                            // overwrites its own map entry with identical data instead of adding a
                            // new one.
                            val key = current.toString()
                            pendingSnackBars[key] = current.toSnackBarData()
                            // Launched in the remembered composition scope rather than the
                            // effect's scope, so when a new event restarts the effect, a snackbar
                            // already showing is not cancelled. SnackbarHostState lets one
                            // snackbar show at a time, so later calls wait their turn.
                            coroutineScope.launch {
                                snackbarHostState.showSnackbar(key)
                                // If the composition leaves while showSnackbar is still suspended,
                                // the scope is cancelled and this call does not run.
                                viewModel.consumeEvent()
                            }
                        }
                    }

                    // Color(Int) reads the configured value as a packed ARGB integer. These offer
                    // colors are nested into the overall colors built next.
                    val offerColors = OfferDefaults.offerColors(
                        backgroundColor = Color(mConfiguration.themeMainBackgroundColor()),
                        primaryColor = colorResource(R.color.colorPrimary),
                        onPrimaryColor = Color.White,
                        secondaryColor = Color(0xFF15202B),
                        ternaryColor = Color(0xFF485460),
                        nameBackgroundColor = Color(0xFFF6F6F6),
                        finalPhaseColor = Color(0xFF919EAB),
                        autoRenewColor = Color(0xFF5D6B79),
                        offerTitlesColors = OfferTitlesDefaults.offerTitlesColors(
                            textColor = Color(0xFF000000),
                        )
                    )

                    // The same configured background color is used here, in offerColors and in the
                    // Offers modifier, so the three stay in step only while all read the same
                    // source.
                    val colors = OffersDefaults.offersColors(
                        backgroundColor = Color(mConfiguration.themeMainBackgroundColor()),
                        accentColor = Color(0xFF15202B),
                        offerColors = offerColors,
                        marketingOfferColors = MarketingOfferDefaults.marketingOfferColors(
                            primary = colorResource(R.color.colorPrimary),
                            secondary = Color(0xFF666666)
                        ),
                        noOffersColors = NoOffersDefaults.noOffersColors(
                            messageColor = Color(0xFF666666),
                        )
                    )

                    // Offers fills the box and is drawn first; the SnackbarHost is drawn after it,
                    // so snackbars overlay the offers at the bottom centre.
                    Box(contentAlignment = Alignment.BottomCenter) {
                        // onSelect is passed straight through, while the other callbacks are
                        // lambdas that add rootActivity, which is read each time a callback fires.
                        Offers(
                            offerState = state,
                            onSelect = viewModel::select,
                            onSubscribe = {
                                viewModel.subscribe(
                                    it,
                                    rootActivity
                                )
                            },
                            onManage = { viewModel.manage(it, rootActivity) },
                            onSignIn = { viewModel.signIn(rootActivity) },
                            onPrivacyPolicy = { viewModel.privacyPolicy(rootActivity) },
                            onTermsOfSale = { viewModel.termsOfSale(rootActivity) },
                            onLegalNotice = { viewModel.legalNotice(rootActivity) },
                            modifier = Modifier
                                .background(Color(mConfiguration.themeMainBackgroundColor()))
                                .fillMaxSize(),
                            colors = colors
                        )

                        // The host content looks up the snackbar data of the event that queued the
                        // shown snackbar, so each snackbar shows its own event.
                        SnackbarHost(
                            hostState = snackbarHostState,
                            modifier = Modifier.wrapContentSize()
                        ) { snackbarData ->
                            val data = pendingSnackBars[snackbarData.visuals.message]
                            // When the message has no entry in the map, nothing is drawn for this
                            // snackbar, yet showSnackbar still waits out its timeout before
                            // consumeEvent runs.
                            data?.let {
                                Snackbar(
                                    modifier = Modifier
                                        .padding(8.dp)
                                        .wrapContentSize()
                                ) {
                                    Column(
                                        modifier = Modifier
                                            .padding(8.dp)
                                            .wrapContentSize(),
                                        verticalArrangement = Arrangement.Top,
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        // This inner it is the title resource id and shadows the
                                        // SnackBarData it; a null title leaves only the message
                                        // line.
                                        it.title?.let {
                                            Text(
                                                text = stringResource(it),
                                                fontSize = 14.sp,
                                                lineHeight = 20.sp,
                                                fontWeight = FontWeight.Bold,
                                                textAlign = TextAlign.Start,
                                                color = Color.White
                                            )
                                        }
                                        // The message is always drawn, below the bold title when
                                        // there is one and in normal weight.
                                        Text(
                                            text = stringResource(id = it.message),
                                            fontSize = 14.sp,
                                            lineHeight = 20.sp,
                                            fontWeight = FontWeight.Normal,
                                            color = Color.White,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each flow gets its own coroutine because collect suspends for as long as it runs, so
        // collecting both flows in one coroutine would reach the second only after the first
        // ended.
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels collection when the view drops below STARTED and starts it
            // again from the beginning each time the view returns to STARTED.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.termsStateFlow.collect {
                    offersState.value = it
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.eventsStateFlow.collect {
                    // A null from this flow clears the pending event, and the LaunchedEffect keyed
                    // on it then restarts but shows nothing.
                    offersEvent.value = it
                }
            }
        }
    }
}
