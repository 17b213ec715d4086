package com.evdarix.rssfeed;

public final class R {
}
