package com.evdarix.mlks.piano;

public final class R {
}
