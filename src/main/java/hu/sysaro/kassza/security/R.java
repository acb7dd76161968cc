package hu.sysaro.kassza.security;

public final class R {
    private R() {}
}
