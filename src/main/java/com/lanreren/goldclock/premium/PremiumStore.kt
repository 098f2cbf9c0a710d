package com.lanreren.goldclock.premium

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * The Google Play billing seam for Gold Clock Premium.
 *
 * Startup, the purchase handshake, restore and acknowledgement all live in this one object.
 */
object PremiumStore {

    /** The one subscription product configured in Play Console. */
    const val monthlyProductID = "premium_monthly"

    /** Gold Clock's application id, used in the manage-subscription link. */
    const val packageName = "com.lanreren.goldclock"

    /** Whether an active subscription is on this device. */
    var isSubscribed by mutableStateOf(false)
        private set

    /** The monthly price as Google Play localised it, shown verbatim. */
    var price by mutableStateOf<String?>(null)
        private set

    /** True while a restore is waiting for Google Play's answer. */
    var isWorking by mutableStateOf(false)
        private set

    /** The last restore's answer, a pending-purchase note, or the reason a purchase did not go through. */
    var notice by mutableStateOf<String?>(null)

    /**
     * "Preview" switch that other screens can set. Neither [isPremium] nor [decide] reads it.
     */
    var previewUnlocked by mutableStateOf(false)

    /** True when the product could not be loaded from Google Play. */
    var productUnavailable by mutableStateOf(false)
        internal set

    private var client: BillingClient? = null
    private var product: ProductDetails? = null
    private var prefs: SharedPreferences? = null
    private var english = false

    /** Receives the outcome of a launched purchase. */
    private val listener = PurchasesUpdatedListener { result, list ->
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> if (list != null) handle(list)
            BillingClient.BillingResponseCode.USER_CANCELED -> Unit
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> refreshEntitlements()
            else -> notice = noticeText(
                (if (english) "The purchase did not go through: " else "הרכישה לא הושלמה: ") +
                    result.debugMessage
            )
        }
    }

    /** Whether the subscription is active. */
    fun isPremium(): Boolean = isSubscribed

    /** Whether [feature] is available from the subscription alone. */
    fun allows(feature: PremiumFeature): Boolean =
        decide(feature, isPremium(), false, false)

    /**
     * The one rule, and the only premium check in the app.
     *
     * A subscription, or running the business here, opens every feature. Otherwise only
     * PDF export stays open, and only to a user attached to a business.
     *
     * @param subscribed          whether the subscription is active
     * @param runsBusinessHere    the business is run from this device
     * @param attachedToBusiness  the user is attached to a business
     */
    fun decide(
        feature: PremiumFeature,
        subscribed: Boolean,
        runsBusinessHere: Boolean,
        attachedToBusiness: Boolean,
    ): Boolean = subscribed || runsBusinessHere || when (feature) {
        // PDF_EXPORT is the only feature a business attachment opens; every other feature needs
        // the subscription or a business run from this device. For example, decide(BACKGROUNDS,
        // false, false, true) is false.
        PremiumFeature.PDF_EXPORT -> attachedToBusiness
        else                      -> false
    }

    /** Connects to Google Play, restores the last known state, and loads the price. */
    fun start(ctx: Context) {
        // A second call returns here, so one client and one listener serve the whole process and
        // prefs are read only once.
        if (client != null) return
        prefs = ctx.getSharedPreferences("premium", Context.MODE_PRIVATE)
        // The flag is only the last-known answer; Google Play's state replaces it once
        // the connection is up.
        isSubscribed = prefs?.getBoolean(subscribedKey, false) ?: false

        // The application context is passed so the long-lived client does not keep an Activity
        // alive.
        client = BillingClient.newBuilder(ctx.applicationContext)
            .setListener(listener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .build()
        // Nothing reconnects from onBillingServiceDisconnected, so after a drop the entitlement
        // checks reach a disconnected client until the process restarts.
        connect()
    }

    private fun connect() {
        client?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // Entitlements are refreshed before the product loads, so the cached flag is
                // corrected even when the price query fails.
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    refreshEntitlements()
                    loadProduct()
                } else {
                    // A failed setup marks the product unavailable, and the cached isSubscribed
                    // stays as it was.
                    productUnavailable = true
                }
            }
            override fun onBillingServiceDisconnected() {}
        })
    }

    /** Loads the live product — and with it the price Google shows for this store. */
    fun loadProduct() {
        val billing = client ?: return
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(monthlyProductID)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            )
            .build()
        billing.queryProductDetailsAsync(params) { result, details ->
            val found = details.firstOrNull()
            product = found
            // The price comes from the first pricing phase of the first offer, which is the same
            // offer that buy launches.
            price = found?.subscriptionOfferDetails?.firstOrNull()
                ?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
            // A product that was found still counts as unavailable when the response code is not
            // OK.
            productUnavailable = found == null || result.responseCode != BillingClient.BillingResponseCode.OK
        }
    }

    /** Asks Google Play what this account owns and applies the answer. */
    fun refreshEntitlements() {
        val billing = client ?: return
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        billing.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchasesAsync
            handle(purchases)
        }
    }

    /**
     * Applies Google Play's purchase list: the monthly product counts as owned only while
     * it is purchased; a pending one leaves a notice.
     */
    private fun handle(purchases: List<Purchase>) {
        // owns starts false and only a PURCHASED monthly entry sets it, so an empty list, or a
        // list with only pending entries, turns the subscription off.
        var owns = false
        for (purchase in purchases) {
            // Purchases for other products are skipped and cannot grant premium.
            if (monthlyProductID !in purchase.products) continue
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    // Purchases not yet acknowledged are acknowledged here.
                    if (!purchase.isAcknowledged) {
                        // The result of the acknowledgement is ignored; the user is counted as
                        // owning the subscription whether or not it succeeds, and the next refresh
                        // tries again if it is still unacknowledged.
                        client?.acknowledgePurchase(
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                        ) { }
                    }
                    owns = true
                }
                Purchase.PurchaseState.PENDING -> {
                    notice = if (english) "Waiting for approval. It will unlock by itself once it is approved."
                             else "ממתין לאישור. זה ייפתח לבד ברגע שיאושר."
                }
                else -> Unit
            }
        }
        applySubscribed(owns)
    }

    private fun applySubscribed(owned: Boolean) {
        // Prefs are written only on a change, so repeated refreshes with the same answer cost no
        // disk writes.
        if (owned != isSubscribed) {
            isSubscribed = owned
            prefs?.edit()?.putBoolean(subscribedKey, owned)?.apply()
        }
    }

    /** Opens Google Play's purchase sheet for the monthly subscription. */
    fun buy(activity: Activity, isEnglish: Boolean) {
        // The language is stored before any early return, so a later listener notice uses the
        // language of the last buy or restore call.
        this.english = isEnglish
        val billing = client ?: return
        // Without loaded details the tap only starts a new load and opens no sheet, so the user
        // has to tap again once the product arrives.
        val details = product ?: run {
            loadProduct()
            return
        }
        // A product with no offer returns silently, with no notice shown.
        val offer = details.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: return
        // The old notice is cleared before launching, so an earlier error does not linger over the
        // new attempt.
        notice = null

        val flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .setOfferToken(offer)
                        .build()
                )
            )
            .build()
        billing.launchBillingFlow(activity, flow)
    }

    /**
     * Asks Google Play what this account already owns and reports the answer — honestly,
     * whichever way it goes.
     */
    fun restore(isEnglish: Boolean) {
        this.english = isEnglish
        val billing = client ?: return
        // isWorking is set only after the client check, so a call before start never leaves the
        // spinner stuck.
        isWorking = true
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        billing.queryPurchasesAsync(params) { result, purchases ->
            isWorking = false
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                notice = if (isEnglish) "Could not reach Google Play. Check the connection and try again."
                         else "אין חיבור ל-Google Play. כדאי לבדוק את האינטרנט ולנסות שוב."
                return@queryPurchasesAsync
            }
            handle(purchases)
            // The not-found notice is checked after handle has applied the list, so it reflects
            // Google Play's answer rather than the cached flag.
            if (!isPremium()) {
                notice = if (isEnglish) "No subscription was found for this Google account."
                         else "לא נמצא מנוי פעיל לחשבון Google הזה."
            }
        }
    }

    /** Google Play's page for cancelling or switching the plan. */
    fun manageUrl(): String =
        "https://play.google.com/store/account/subscriptions" +
            "?sku=$monthlyProductID&package=$packageName"

    /** Google Play's page for redeeming a code. */
    fun redeemUrl(): String = "https://play.google.com/redeem"

    private fun noticeText(s: String): String = s

    /** Preferences key for the last-known subscription state. */
    private const val subscribedKey = "gc.premium.subscribed"
}
