package com.Cyrorix.Remote;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
