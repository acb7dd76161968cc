package hu.sysaro.kassza.softpos;

public final class R {
    private R() {}
}
