/*
 * Builds three versions of the Offers screen, one for each OffersState (Loading, LoadingSuccess
 * and SubscribeLoading), and stores each in its own composable lambda drawn on a gray backdrop
 * aligned to the top start corner. The success and subscribe versions build their marketing item
 * from string resources read through LocalContext and pass Terms with all three flags true. The
 * subscribe version also assembles sample OfferDetails with pricing phases and image addresses.
 * Each Offers call passes seven empty lambdas, so its callbacks do nothing.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.mlks.R
import com.evdarix.mlks.models.KSOffersMarketingItem
import com.evdarix.mlks.module.offers.model.OfferDetails
import com.evdarix.mlks.module.offers.model.Terms
import com.evdarix.mlks.module.offers.state.OffersState

@Suppress("KotlinNameConvention")
object ComposableSingletonsOffersKt {
    // Untracked composable lambdas holding the offers preview contents
    @JvmField
    val loadingPreviewLambda = composableLambdaInstance(
        1761036339,
        false
    ) @Composable {
        LoadingPreview()
    }

    @JvmField
    val loadingSuccessPreviewLambda = composableLambdaInstance(
        1938785282,
        false
    ) @Composable {
        LoadingSuccessPreview()
    }

    @JvmField
    val subscribeLoadingPreviewLambda = composableLambdaInstance(
        -309970141,
        false
    ) @Composable {
        SubscribeLoadingPreview()
    }

    @Composable
    private fun LoadingPreview() {
        Box(modifier = Modifier.background(color = Color.Gray), contentAlignment = Alignment.TopStart) {
            // OffersState.Loading is used without being constructed, so this version needs no
            // resources or sample data.
            Offers(
                OffersState.Loading,
                {},
                {},
                {},
                {},
                {},
                {},
                {}
            )
        }
    }

    @Composable
    private fun LoadingSuccessPreview() {
        Box(modifier = Modifier.background(color = Color.Gray), contentAlignment = Alignment.TopStart) {
            val iconResId: Int = R.drawable.ic_laptop_svg
            // These strings are read through the Context from LocalContext during composition, and
            // a missing resource id would throw Resources.NotFoundException.
            val title: String = LocalContext.current.getString(R.string.offers_marketingItems_devices_title)
            val description: String = LocalContext.current.getString(R.string.offers_marketingItems_devices_subtitle)
            // This is a single-item list, so the marketing section has exactly one entry.
            val marketingItems: List<KSOffersMarketingItem> = listOf(KSOffersMarketingItem(iconResId, title, description))
            val terms = Terms(true, true, true)
            // The second argument is an empty list, in the same position that SubscribeLoading
            // fills with three OfferDetails, and KCMember is built with its no-argument
            // constructor.
            Offers(
                OffersState.LoadingSuccess(true, emptyList(), KCMember(), marketingItems, terms),
                {},
                {},
                {},
                {},
                {},
                {},
                {}
            )
        }
    }

    @Composable
    private fun SubscribeLoadingPreview() {
        Box(modifier = Modifier.background(color = Color.Gray), contentAlignment = Alignment.TopStart) {
            // Period.from returns a nullable value, and the !! makes this code throw
            // NullPointerException if "P1M", or "P1Y" below, is not accepted.
            val monthlyPeriod = OfferDetails.PricingPhase.Period.from("P1M")!!
            // The base phase is monthly, with amount 0 and no formatted price text, while the
            // yearly promotional phase below carries both an amount and its display string.
            val base = OfferDetails.PricingPhase(
                "EUR",
                0L,
                null,
                monthlyPeriod,
                null
            )
            val yearlyPeriod = OfferDetails.PricingPhase.Period.from("P1Y")!!
            val promotional = OfferDetails.PricingPhase(
                "EUR",
                144990000L,
                "144,99 €",
                yearlyPeriod,
                null
            )
            // This list holds five image addresses, and the first four are identical, so the same
            // cover appears four times.
            val previews = listOf(
                "https://static.covers.example/thumbnail/title/3e57a1ed-28c2-41e4-9265-8de246eae2c2/front/catalog-cover-thumbnail.jpeg",
                "https://static.covers.example/thumbnail/title/3e57a1ed-28c2-41e4-9265-8de246eae2c2/front/catalog-cover-thumbnail.jpeg",
                "https://static.covers.example/thumbnail/title/3e57a1ed-28c2-41e4-9265-8de246eae2c2/front/catalog-cover-thumbnail.jpeg",
                "https://static.covers.example/thumbnail/title/3e57a1ed-28c2-41e4-9265-8de246eae2c2/front/catalog-cover-thumbnail.jpeg",
                "https://static.covers.example/thumbnail/title/f86a43f0-401c-4f49-9bc8-7329de1cc780/front/catalog-cover-thumbnail.jpeg"
            )
            // This is the first offer. copy replaces only the properties it names, so the two
            // copies below keep its pricing phases and image list.
            val availableOffer = OfferDetails(
                "unique1",
                "termId",
                "example_abonnement",
                "Abonnement hebdo",
                "abonnement des abo",
                "p1w",
                null,
                "AUj/YhgyJWrrIbLC7bpabuA",
                null,
                base,
                promotional,
                null,
                previews,
                true
            )

            // This marketing item and these terms match the ones in LoadingSuccessPreview; they
            // are built again here because each version is its own composable.
            val iconResId: Int = R.drawable.ic_laptop_svg
            val title: String = LocalContext.current.getString(R.string.offers_marketingItems_devices_title)
            val description: String = LocalContext.current.getString(R.string.offers_marketingItems_devices_subtitle)
            val marketingItems: List<KSOffersMarketingItem> = listOf(KSOffersMarketingItem(iconResId, title, description))
            val terms = Terms(true, true, true)
            // The three offers differ in id and signature. The last two add long names and
            // descriptions, so the layout is shown with long text, and the third also sets
            // highlighted to true.
            Offers(
                OffersState.SubscribeLoading(
                    true,
                    listOf(
                        availableOffer,
                        availableOffer.copy(
                            id = "unique2",
                            subscriptionName = "Abonnememt hebdo mais si c'est un peu beaucoup trop long",
                            subscriptionDescription = "Une description beaucoup trop longue pour une seule ligne",
                            signature = "token2"
                        ),
                        availableOffer.copy(
                            id = "unique3",
                            subscriptionName = "Abonnememt hebdo mais si c'est un peu beaucoup trop long",
                            subscriptionDescription = "Une description beaucoup trop longue pour une seule ligne",
                            signature = "token3",
                            highlighted = true
                        )
                    ),
                    KCMember(),
                    marketingItems,
                    terms
                ),
                {},
                {},
                {},
                {},
                {},
                {},
                {}
            )
        }
    }
}
