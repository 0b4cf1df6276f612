package com.callalor.pro2

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource

/**
 * Sources HTTP des médias : la pile OkHttp (résolution par SabDns) tant qu'un DNS est choisi, la
 * pile de la plateforme sinon. Le choix se fait à chaque source créée.
 */
@UnstableApi
class DnsHttpFactory(
    private val android: DefaultHttpDataSource.Factory,
    private val okhttp: OkHttpDataSource.Factory,
) : DataSource.Factory {
    override fun createDataSource(): DataSource =
        if (SabDns.on) okhttp.createDataSource() else android.createDataSource()

    /** Même User-Agent pour les deux piles. */
    fun setUserAgent(ua: String) { android.setUserAgent(ua); okhttp.setUserAgent(ua) }
}
