package com.evdarix.domain;

public final class R {
}
