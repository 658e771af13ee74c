package com.valnotor.iptvtv.data

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Google Play Billing for the store flavour: the plans, buying and restoring. A purchase counts
 * only once [reportPurchase] (the backend) accepts it; then it is acknowledged and
 * [onLicenseUpdated] runs.
 */
class Billing(
    context: Context,
    private val scope: CoroutineScope,
    private val reportPurchase: suspend (productId: String, token: String) -> Boolean,
    private val onLicenseUpdated: () -> Unit,
) : PurchasesUpdatedListener {
    var products by mutableStateOf<List<StoreProduct>>(emptyList()); private set
    var ready by mutableStateOf(false); private set
    var message by mutableStateOf<String?>(null); private set

    private val details = HashMap<String, ProductDetails>()
    private val client = BillingClient.newBuilder(context).setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    fun connect() {
        if (client.isReady) { loadProducts(); return }
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                ready = result.responseCode == BillingResponseCode.OK
                if (!ready) { message = result.text(); return }
                message = null
                loadProducts()
                restore()
            }

            override fun onBillingServiceDisconnected() { ready = false }
        })
    }

    private fun loadProducts() {
        PLANS.groupBy({ it.second }, { it.first }).forEach { (type, ids) ->
            val params = QueryProductDetailsParams.newBuilder().setProductList(ids.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
            }).build()
            client.queryProductDetailsAsync(params) { result, list ->
                if (result.responseCode != BillingResponseCode.OK) { message = result.text(); return@queryProductDetailsAsync }
                list.forEach { details[it.productId] = it }
                products = PLANS.mapNotNull { (id, _) -> details[id]?.toProduct() }
            }
        }
    }

    private fun ProductDetails.toProduct(): StoreProduct {
        val sub = productType == ProductType.SUBS
        val price = if (sub) subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice
        else oneTimePurchaseOfferDetails?.formattedPrice
        return StoreProduct(productId, name, price.orEmpty(), sub)
    }

    fun buy(activity: Activity, productId: String) {
        val d = details[productId] ?: return
        val item = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d)
            .apply { d.subscriptionOfferDetails?.firstOrNull()?.let { setOfferToken(it.offerToken) } }.build()
        val r = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(item)).build())
        if (r.responseCode != BillingResponseCode.OK) message = r.text()
    }

    /** Hands the store's purchases of this account to the backend again. */
    fun restore() {
        if (!client.isReady) { connect(); return }
        for (type in listOf(ProductType.SUBS, ProductType.INAPP)) {
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { r, list ->
                if (r.responseCode == BillingResponseCode.OK) list.forEach(::handle)
            }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingResponseCode.OK -> purchases?.forEach(::handle)
            BillingResponseCode.USER_CANCELED -> {}
            else -> message = result.text()
        }
    }

    private fun handle(p: Purchase) {
        if (p.purchaseState != Purchase.PurchaseState.PURCHASED) return
        val productId = p.products.firstOrNull() ?: return
        scope.launch {
            if (!reportPurchase(productId, p.purchaseToken)) return@launch
            if (!p.isAcknowledged) {
                client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build()) {}
            }
            onLicenseUpdated()
        }
    }

    private fun BillingResult.text() = debugMessage.ifBlank { "Google Play: $responseCode" }

    private companion object {
        /** The store's plans: an annual subscription and a lifetime purchase. */
        val PLANS = listOf("plan_annual" to ProductType.SUBS, "plan_lifetime" to ProductType.INAPP)
    }
}
