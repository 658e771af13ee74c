package com.valnotor.iptvtv.data

/** A purchasable store item; isSub marks a subscription. */
data class StoreProduct(val id: String, val title: String, val price: String, val isSub: Boolean)
