package streame.client.application;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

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

		// The places the Facebook session offers
		String searchText = getIntent().getStringExtra(SEARCH_TEXT);
		places = new ArrayList<GraphPlace>();
		List<String> names = new ArrayList<String>();
		for (GraphPlace place : Session.getPlaces()) {
			if (TextUtils.isEmpty(searchText)
					|| place.getName().toLowerCase().contains(searchText.toLowerCase())) {
				places.add(place);
				names.add(place.getName());
			}
		}

		ListView placesList = (ListView) findViewById(R.id.place_picker_fragment);
		placesList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names));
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
