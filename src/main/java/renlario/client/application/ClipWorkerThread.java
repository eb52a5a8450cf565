package renlario.client.application;

import java.util.Vector;

class ClipWorkerThread extends Thread {
	final AppSettings owner;
	private final Vector firstList;
	private final Vector secondList;
	
	ClipWorkerThread(AppSettings owner_, final String name, final Vector list1_, final Vector list2_) {
		super(name);
		this.owner = owner_;
		this.firstList = list1_;
		this.secondList = list2_;
	}
	
	@Override
	public void run() {
		AppSettings.persistSettings(owner,this.firstList, this.secondList);
	}
}
