package com.valnotor.iptvtv.coredata;

public final class R {

  private R() {}
}
