package renlario.client.application;

/** Platform limit for the other app modes (AppSettings.getPlatformLimit). */
class PlatformLimits {
	static int limit = 1;
}
