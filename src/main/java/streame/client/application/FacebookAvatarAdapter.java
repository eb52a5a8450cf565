/*
 * Turns a list of GraphUser objects into rounded avatar ImageViews for a Gallery. Each user's
 * square profile picture is loaded asynchronously through Universal Image Loader. A null list
 * yields zero items, and setUsers only swaps the reference without calling notifyDataSetChanged.
 */
package streame.client.application;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.facebook.model.GraphUser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class FacebookAvatarAdapter extends BaseAdapter
{
	private Context context;
	private List<GraphUser> users;

	public FacebookAvatarAdapter(Context context, List<GraphUser> users)
	{
		super();
		this.context = context;
		this.users = users;
	}

	@Override
	public int getCount()
	{
		return users != null ? users.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return users != null ? users.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids refer to positions rather than users and change
		// when the list is swapped.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View myView = null;
		if (users == null)
			return null;
		GraphUser user = users.get(position);

		// Make up a new set of LayoutParams for this ImageView
		ImageView aImageView = new ImageView(context);
		// Every call builds a fresh ImageView sized from the avatar dimensions; convertView is not
		// used.
		aImageView.setLayoutParams(new Gallery.LayoutParams((int) (context.getResources().getDimension(R.dimen.avatar_width)),
				(int) (context.getResources().getDimension(R.dimen.avatar_height))));
		aImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Starts from the application-wide defaults (memory and disk caching, view reset before
		// loading), adds a stub image shown while loading, and uses the avatar width as the corner
		// radius.
		DisplayImageOptions fbOptions = GlobeApplication.getDefaultImageOptionsBuilder()
				.showStubImage(R.drawable.default_thumb_portrait)
				.displayer(new RoundedBitmapDisplayer((int) (context.getResources().getDimension(R.dimen.avatar_width)))).build();

		// The picture request address is built from the user's id alone, asking for the square
		// picture type.
		ImageLoader.getInstance().displayImage("http://graph.facebook.com/" + user.getId() + "/picture?type=square", aImageView, fbOptions);
		myView = aImageView;

		return myView;
	}

	public void setUsers(List<GraphUser> users)
	{
		this.users = users;
	}

}
