package com.evdarix.reader;

public final class R {
}
