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
    private val dev = "tv-1"

    @Before fun start() { s = Stubs.start() }

    @Test fun activationByServerCodeAndByDns() = runBlocking {
        val byCode = Activation.authenticate("code", "1234", "", "demo", "demo123") as AuthOutcome.Ok
        assertEquals(s.xtreamUrl, byCode.dns)
        assertEquals(setOf("9"), byCode.meta?.adultLiveCategoryIds)
        assertEquals("3", byCode.meta?.gamesCategoryId)
        val byDns = Activation.authenticate("dns", "", s.xtreamUrl.removePrefix("http://"), "demo", "demo123") as AuthOutcome.Ok
        assertEquals(s.xtreamUrl, byDns.dns)
    }

    @Test fun activationTellsABadCodeAWrongLoginAndAServerThatIsDown() = runBlocking {
        assertSame(AuthOutcome.InvalidCode, Activation.authenticate("code", "9999", "", "demo", "demo123"))
        assertSame(AuthOutcome.WrongLogin, Activation.authenticate("code", "1234", "", "demo", "wrong"))
        val closed = ServerSocket(0).use { it.localPort }
        assertSame(AuthOutcome.ServerDown, Activation.authenticate("dns", "", "127.0.0.1:$closed", "demo", "demo123"))
    }

    @Test fun repositoryLoadsTheCatalog() = runBlocking {
        val repo = Repository(IptvConfig("xtream", null, s.xtreamUrl, "demo", "demo123", null, null, "0000", true))
        assertEquals(listOf("Abertos", "Jogos do Dia", "Infantil", "Adultos"), repo.categories(ContentKind.LIVE).map { it.name })
        assertTrue(repo.preloadLive())
        assertEquals(listOf("401"), repo.liveChannels("4").map { it.id })
        assertEquals("${s.xtreamUrl}/live/demo/demo123/401", repo.liveChannelById("401")?.streamUrl)
        assertEquals(listOf("${s.xtreamUrl}/movie/demo/demo123/1002.mp4", "${s.xtreamUrl}/movie/demo/demo123/1003.mkv"),
            repo.movies("11").map { it.streamUrl })
        val info = repo.seriesInfo("2001")!!
        assertEquals(listOf(1, 2), info.seasons.map { it.number })
        assertEquals("${s.xtreamUrl}/series/demo/demo123/20022.mkv", info.seasons[1].episodes[1].streamUrl)
        val now = System.currentTimeMillis()
        val epg = repo.shortEpg("102")
        assertEquals("Plantão de Notícias", epg[0].title)
        assertTrue(epg[0].start <= now && now < epg[0].end && epg[1].start == epg[0].end)
        val account = repo.accountInfo()!!
        assertEquals("demo" to 2, account.username to account.maxConnections)
    }

    @Test fun backendKeepsFavouritesContinueProfilesAndParentalCategories() = runBlocking {
        Backend.addFavorite(dev, Favorite(FavoriteKind.LIVE, "101", "TV Centro HD", null, "${s.xtreamUrl}/live/demo/demo123/101"))
        assertEquals(listOf("101"), Backend.fetchFavorites(dev).map { it.itemId })
        Backend.saveContinue(dev, ContinueItem("vod", "1002", null, "O Último Farol", null, null, 120, 5580))
        Backend.saveContinue(dev, ContinueItem("vod", "1002", null, "O Último Farol", null, null, 900, 5580))
        assertEquals(listOf(900L), Backend.fetchContinue(dev).map { it.positionSecs })
        val kids = Backend.createProfile(dev, "Kids", null, true)!!
        assertTrue(Backend.setActiveProfile(dev, kids.id))
        assertEquals(listOf(kids) to kids.id, Backend.fetchProfiles(dev))
        assertTrue(Backend.addParentalCat(dev, "live", "9"))
        assertEquals(setOf("9") to emptySet<String>(), Backend.fetchParentalCats(dev))
        assertTrue(Backend.removeParentalCat(dev, "live", "9"))
        assertEquals(emptySet<String>(), Backend.fetchParentalCats(dev).first)
    }

    @Test fun remindersFallDueByStartTimeUntilDeleted() = runBlocking {
        val now = System.currentTimeMillis()
        Backend.addReminder(dev, Reminder("", "101", "TV Centro HD", null, null, "Bom Dia Cidade", now + 60_000))
        Backend.addReminder(dev, Reminder("", "102", "Notícias 24h", null, null, "Plantão", now + 3_600_000))
        val due = Backend.fetchDueReminders(dev)
        assertEquals(listOf("101"), due.map { it.channelId })
        Backend.deleteReminder(dev, due[0].id)
        assertEquals(emptyList<Reminder>(), Backend.fetchDueReminders(dev))
    }

    @Test fun networkDiagnosisTellsAWorkingServerFromABadLogin() = runBlocking {
        val ok = NetDiagnostic.diagnose(s.xtreamUrl, "demo", "demo123")!!
        // Resolved by the stand-in's DoH endpoint: the settings keep the diagnosis on this machine.
        assertEquals(NetVerdict.OK to listOf("127.0.0.1"), ok.verdict to ok.dohIps)
        assertEquals(NetVerdict.AUTH_INVALID, NetDiagnostic.diagnose(s.xtreamUrl, "demo", "wrong")?.verdict)
    }
}
