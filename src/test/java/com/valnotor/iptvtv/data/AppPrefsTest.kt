/*
 * Checks the AppPrefs account list against the Robolectric application Context. The list is capped
 * at MAX_ACCOUNTS, adding the same user on the same server updates the existing entry, and
 * removing the active list moves the active id to the first one left.
 */
package com.valnotor.iptvtv.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPrefsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Only the user and server vary between accounts, so two cfg calls with the same user give the
     * same list.
     */
    private fun cfg(user: String, dns: String = "http://a.tv") = ActivationConfig("dns", null, listOf(dns), dns, user, "p")

    /**
     * u0 through u(MAX_ACCOUNTS−1) fill the list, so the next add returns null. The update keeps
     * first's id without adding, and the removal leaves MAX_ACCOUNTS−1 lists.
     */
    @Test fun listsAreCappedUpdatedInPlaceAndTheActiveOneMovesOnRemoval() {
        val first = AppPrefs.addAccount(ctx, cfg("u0"))!!
        (1 until AppPrefs.MAX_ACCOUNTS).forEach { AppPrefs.addAccount(ctx, cfg("u$it")) }
        assertNull(AppPrefs.addAccount(ctx, cfg("u9")))
        // The same user on the same server is the same list: updated, not added.
        assertEquals(first.id, AppPrefs.addAccount(ctx, cfg("u0").copy(password = "new"))!!.id)
        assertEquals(first.id, AppPrefs.activeAccountId(ctx))
        AppPrefs.removeAccount(ctx, first.id)
        assertEquals(AppPrefs.loadAccounts(ctx).first().id, AppPrefs.activeAccountId(ctx))
        assertEquals(AppPrefs.MAX_ACCOUNTS - 1, AppPrefs.loadAccounts(ctx).size)
    }
}
