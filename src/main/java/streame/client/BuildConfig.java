package streame.client;

public final class BuildConfig {
}
