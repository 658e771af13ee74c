package com.valnotor.iptvtv.data

/** Versão disponível para atualização, com a URL do APK. */
data class AppVersion(val versionName: String?, val versionCode: Long, val apkUrl: String)
