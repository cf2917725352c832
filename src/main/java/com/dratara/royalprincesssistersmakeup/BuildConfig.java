package com.dratara.royalprincesssistersmakeup;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
