package streame.client.application;

public interface FBPagesHandler$OnTargetPageChangedListener
{
	public void onTargetPageChanged(String pageId, final String pageName);
}
