package renlario.client.application;

/** Platform limit for app mode 13 (AppSettings.getPlatformLimit). */
class HighEndLimits {
	static int limit = 1;
}
