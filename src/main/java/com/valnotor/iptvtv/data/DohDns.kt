package com.valnotor.iptvtv.data

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * Resolver that tries the system DNS first and falls back to a list of DNS-over-HTTPS providers.
 */
object DohDns : Dns {

    /** Index of the provider that most recently answered, so it is retried first. */
    @Volatile
    private var preferred = 0

    /**
     * Lazy, so the client is built only once a system lookup has failed.
     */
    private val providers: List<DnsOverHttps> by lazy {
        val client = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .callTimeout(7, TimeUnit.SECONDS)
            .build()

        // Providers as "url@bootstrapIp@bootstrapIp", comma-separated; the JVM property
        // valnotor.dohdns replaces the list (tests, a local stand-in).
        System.getProperty("valnotor.dohdns",
            "https://1.1.1.1/dns-query@1.1.1.1@1.0.0.1," +
            "https://8.8.8.8/dns-query@8.8.8.8@8.8.4.4," +
            "https://9.9.9.9/dns-query@9.9.9.9@149.112.112.112"
        ).split(",").map { it.split("@") }.map { build(client, it[0], *it.drop(1).toTypedArray()) }
    }

    private fun build(client: OkHttpClient, url: String, vararg ips: String) =
        DnsOverHttps.Builder()
            .client(client)
            .url(url.toHttpUrl())
            .bootstrapDnsHosts(ips.map(InetAddress::getByName))
            .build()

    override fun lookup(hostname: String): List<InetAddress> {
        // Try the local resolver first: much faster, not required.
        runCatching { Dns.SYSTEM.lookup(hostname) }.getOrNull()
            ?.takeIf { it.isNotEmpty() }
            ?.let { return it }

        val size = providers.size
        for (offset in 0 until size) {
            // Starts at the provider that last answered and wraps round: with preferred 2 and
            // three providers, the order is 2, 0, 1.
            val index = (preferred + offset) % size
            val answer = runCatching { providers[index].lookup(hostname) }.getOrNull()
            if (!answer.isNullOrEmpty()) {
                // Unsynchronised write, so concurrent lookups may overwrite each other, but every
                // stored value is a valid index.
                preferred = index
                return answer
            }
        }

        // A final system lookup so `lookup` always returns or throws, per the contract.
        return Dns.SYSTEM.lookup(hostname)
    }

    // Resolves the host with lookup and returns the first address, or null on failure.
    suspend fun resolvedIp(host: String): String? = withContext(Dispatchers.IO) {
        // Any failure, including the final system lookup throwing, yields null.
        runCatching { lookup(host).firstOrNull()?.hostAddress }.getOrNull()
    }
}
