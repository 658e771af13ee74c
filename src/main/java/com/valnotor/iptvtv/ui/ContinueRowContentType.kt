package com.valnotor.iptvtv.ui
