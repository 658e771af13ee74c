/*
 * Runs Activation, Repository and NetDiagnostic over real sockets against the backend and Xtream
 * servers that Stubs.start() brings up before each test. Each test wraps the suspending calls in
 * runBlocking, and the assertions depend on the catalogue, credentials and program guide those
 * servers serve.
 */
package com.valnotor.iptvtv.data

import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Running
import stubs.Stubs

/** The data layer's jobs, as the app calls them, against the backend and Xtream stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class StubbedDataTest {
    private lateinit var s: Running

    /**
     * Runs before every test, so each one starts from freshly started servers.
     */
    @Before fun start() { s = Stubs.start() }

    @Test fun activationTellsABadCodeAndAServerThatIsDown() = runBlocking {
        // Code "9999" is rejected as an invalid code, with the same demo credentials that succeed
        // elsewhere.
        assertSame(AuthOutcome.InvalidCode, Activation.authenticate("code", "9999", "", "demo", "demo123"))
        // Binds a free port and closes it at once, so the login below finds nothing listening
        // there and reports ServerDown.
        val closed = ServerSocket(0).use { it.localPort }
        assertSame(AuthOutcome.ServerDown, Activation.authenticate("dns", "", "127.0.0.1:$closed", "demo", "demo123"))
    }

    @Test fun repositoryLoadsTheCatalog() = runBlocking {
        val repo = Repository(IptvConfig("xtream", null, s.xtreamUrl, "demo", "demo123", null, null, "0000", true))
        assertEquals(listOf("Abertos", "Jogos do Dia", "Infantil", "Adultos"), repo.categories(ContentKind.LIVE).map { it.name })
        // preloadLive reports success before the category-4 and by-id channel lookups that follow.
        assertTrue(repo.preloadLive())
        assertEquals(listOf("401"), repo.liveChannels("4").map { it.id })
        // Live stream URLs take the form base/live/user/password/id.
        assertEquals("${s.xtreamUrl}/live/demo/demo123/401", repo.liveChannelById("401")?.streamUrl)
        // Movie URLs keep each item's own container extension, here .mp4 and .mkv.
        assertEquals(listOf("${s.xtreamUrl}/movie/demo/demo123/1002.mp4", "${s.xtreamUrl}/movie/demo/demo123/1003.mkv"),
            repo.movies("11").map { it.streamUrl })
        val info = repo.seriesInfo("2001")!!
        assertEquals(listOf(1, 2), info.seasons.map { it.number })
        // Index [1][1] picks the second episode of the second season.
        assertEquals("${s.xtreamUrl}/series/demo/demo123/20022.mkv", info.seasons[1].episodes[1].streamUrl)
        // Taken before the call, so the first programme must cover this moment and the second must
        // start exactly when the first ends.
        val now = System.currentTimeMillis()
        val epg = repo.shortEpg("102")
        assertEquals("Plantão de Notícias", epg[0].title)
        assertTrue(epg[0].start <= now && now < epg[0].end && epg[1].start == epg[0].end)
        val account = repo.accountInfo()!!
        assertEquals("demo" to 2, account.username to account.maxConnections)
    }

    @Test fun networkDiagnosisTellsABadLogin() = runBlocking {
        // The safe call is there because diagnose returns a nullable result; a wrong password must
        // give AUTH_INVALID.
        assertEquals(NetVerdict.AUTH_INVALID, NetDiagnostic.diagnose(s.xtreamUrl, "demo", "wrong")?.verdict)
    }
}
