package renlario.client.application;

/** Encoder limit passed to the native encoder (AppSettings.getEncoderLimit). */
class DefaultLimits {
	static int limit = 1;
}
