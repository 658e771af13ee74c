/*
 * Enumerates exactly three content categories: LIVE, VOD and SERIES.
 */
package com.valnotor.iptvtv.data

enum class ContentKind { LIVE, VOD, SERIES }
