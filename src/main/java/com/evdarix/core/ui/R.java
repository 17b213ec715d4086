package com.evdarix.core.ui;

public final class R {
}
