package renlario.client.application;

import java.util.Vector;

class SaveAppDataThread extends Thread {
	final AppSettings owner;
	private final Vector privacyGroups;
	private final Vector advancedOptions;
	
	SaveAppDataThread(AppSettings owner_, final String name, final Vector privacyGroups_, final Vector advancedOptions_) {
		super(name);
		this.owner = owner_;
		this.privacyGroups = privacyGroups_;
		this.advancedOptions = advancedOptions_;
	}
	
	@Override
	public void run() {
		AppSettings.persistSettings(owner,this.privacyGroups, this.advancedOptions);
	}
}
