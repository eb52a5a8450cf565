package renlario.client.application;

/** Type of {@link MediaClip#segments}; nothing else uses it. */
public class ClipSegment {
}
