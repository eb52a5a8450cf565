// Stand-in for android.support.v7.app.ActionBar (Android appcompat v7), which Maven Central does not serve.
// It forwards to the platform action bar when the window has one, and keeps the values it is given.
package android.support.v7.app;

public class ActionBar {

	private android.app.ActionBar platformBar;
	private boolean displayHomeAsUp;
	private boolean displayShowHome;
	private boolean displayShowTitle;
	private int titleRes;

	ActionBar(android.app.ActionBar platformBar) {
		this.platformBar = platformBar;
	}

	public void setDisplayHomeAsUpEnabled(boolean enabled) {
		displayHomeAsUp = enabled;
		if (platformBar != null)
			platformBar.setDisplayHomeAsUpEnabled(enabled);
	}

	public void setDisplayShowHomeEnabled(boolean enabled) {
		displayShowHome = enabled;
		if (platformBar != null)
			platformBar.setDisplayShowHomeEnabled(enabled);
	}

	public void setDisplayShowTitleEnabled(boolean enabled) {
		displayShowTitle = enabled;
		if (platformBar != null)
			platformBar.setDisplayShowTitleEnabled(enabled);
	}

	public void setTitle(int resId) {
		titleRes = resId;
		if (platformBar != null)
			platformBar.setTitle(resId);
	}

	public boolean isDisplayHomeAsUpEnabled() {
		return displayHomeAsUp;
	}

	public boolean isDisplayShowHomeEnabled() {
		return displayShowHome;
	}

	public boolean isDisplayShowTitleEnabled() {
		return displayShowTitle;
	}

	public int getTitleRes() {
		return titleRes;
	}
}
