/*
 * Holds a clip's identifier, directory and session flag, starting as empty strings and false, and
 * linked to its owning manager.
 */
package renlario.client.application;

public class ClipMetadata {
	final MediaClipManager owner;
	
	public String clipId;
	public String directory;
	public Boolean hasSession;
	
	public ClipMetadata(final MediaClipManager owner_) {
		owner = owner_;
		clipId = "";
		directory = "";
		hasSession = false;
	}
}
