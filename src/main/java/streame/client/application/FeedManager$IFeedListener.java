package streame.client.application;

public interface FeedManager$IFeedListener
{
	public void onFeedChanged();
}
