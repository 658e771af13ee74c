/*
 * Current weather for one city, with optional high and low temperatures.
 */
package com.valnotor.iptvtv.data

data class WeatherNow(val city: String, val temp: Int, val code: Int, val text: String, val max: Int?, val min: Int?)
