package com.evdarix.dependencyinjection;

public final class R {
}
