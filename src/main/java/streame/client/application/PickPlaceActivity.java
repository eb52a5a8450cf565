package streame.client.application;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphPlace;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the Facebook place to tag.
 */
public class PickPlaceActivity extends Activity {

	static final String LOCATION = "streame.client.application.PickPlaceActivity.Location";
	static final String SEARCH_TEXT = "streame.client.application.PickPlaceActivity.SearchText";

	private List<GraphPlace> places = null;

	/**
	 * Sets the picker's parameters on the intent that starts it.
	 * 
	 * @param location
	 *            where to look for places
	 * @param searchText
	 *            what the place names contain (null = any)
	 */
	public static void configureIntent(Intent intent, Location location,
			String searchText) {
		intent.putExtra(LOCATION, location);
		intent.putExtra(SEARCH_TEXT, searchText);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pick_place_activity);
		setTitle(R.string.pick_place_title);

		final ListView placesList = (ListView) findViewById(R.id.place_picker_fragment);

		// The places the Facebook session offers
		Location location = getIntent().getParcelableExtra(LOCATION);
		String searchText = getIntent().getStringExtra(SEARCH_TEXT);
		Request.newPlacesSearchRequest(Session.getActiveSession(), location, 1000, 100, searchText,
				new Request.GraphPlaceListCallback() {
					@Override
					public void onCompleted(List<GraphPlace> found, Response response) {
						if (found != null) {
							places = found;
							List<String> names = new ArrayList<String>();
							for (GraphPlace place : found) {
								names.add(place.getName());
							}
							placesList.setAdapter(new ArrayAdapter<String>(PickPlaceActivity.this,
									android.R.layout.simple_list_item_1, names));
						}
					}
				}).executeAsync();

		placesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FacebookUtilsManager.getInstance().setPlace(places.get(position));
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
