package renlario.client.application;

public class ClipMetadata {
	final MediaClipManager owner;
	
	public String title;
	public String description;
	public Boolean selected;
	
	public ClipMetadata(final MediaClipManager owner_) {
		owner = owner_;
		title = "";
		description = "";
		selected = false;
	}
}
