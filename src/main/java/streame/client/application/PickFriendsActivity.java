package streame.client.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user pick the Facebook friends to tag.
 */
public class PickFriendsActivity extends Activity {

	static final String USER_ID = "streame.client.application.PickFriendsActivity.UserId";
	static final String MULTI_SELECT = "streame.client.application.PickFriendsActivity.MultiSelect";
	static final String SHOW_TITLE_BAR = "streame.client.application.PickFriendsActivity.ShowTitleBar";

	/**
	 * The extra holding the ids of the friends already picked (CSV).
	 */
	static final String SELECTION = "com.facebook.android.PickerFragment.Selection";

	private ListView friendsList = null;

	private List<GraphUser> friends = new ArrayList<GraphUser>();

	/**
	 * Sets the picker's parameters on the intent that starts it.
	 * 
	 * @param userId
	 *            the user whose friends are listed (null = the signed in
	 *            user)
	 */
	public static void configureIntent(Intent intent, String userId,
			boolean multiSelect, boolean showTitleBar) {
		intent.putExtra(USER_ID, userId);
		intent.putExtra(MULTI_SELECT, multiSelect);
		intent.putExtra(SHOW_TITLE_BAR, showTitleBar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pick_friends_activity);

		Intent intent = getIntent();
		boolean multiSelect = intent.getBooleanExtra(MULTI_SELECT, true);
		if (intent.getBooleanExtra(SHOW_TITLE_BAR, true)) {
			setTitle(R.string.pick_friends_title);
		}

		friendsList = (ListView) findViewById(R.id.friend_picker_fragment);
		friendsList.setChoiceMode(multiSelect ? ListView.CHOICE_MODE_MULTIPLE
				: ListView.CHOICE_MODE_SINGLE);

		// The friends the Facebook session offers
		Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
			@Override
			public void onCompleted(List<GraphUser> users, Response response) {
				if (users != null) {
					showFriends(users);
				}
			}
		}).executeAsync();

		Button doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onDone();
			}
		});
	}

	/**
	 * Lists the friends, the ones already picked checked.
	 */
	final void showFriends(List<GraphUser> users) {
		friends = users;
		String[] names = new String[friends.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = friends.get(i).getName();
		}

		int item = friendsList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE
				? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_single_choice;
		friendsList.setAdapter(new ArrayAdapter<String>(this, item, names));

		// Check the friends already picked
		String selection = getIntent().getStringExtra(SELECTION);
		if (!TextUtils.isEmpty(selection)) {
			List<String> selectedIds = Arrays.asList(selection.split(","));
			for (int i = 0; i < friends.size(); i++) {
				if (selectedIds.contains(friends.get(i).getId())) {
					friendsList.setItemChecked(i, true);
				}
			}
		}
	}

	/**
	 * Keeps the picked friends and returns.
	 */
	final void onDone() {
		List<GraphUser> selection = new ArrayList<GraphUser>();
		SparseBooleanArray checked = friendsList.getCheckedItemPositions();
		for (int i = 0; i < friends.size(); i++) {
			if (checked != null && checked.get(i)) {
				selection.add(friends.get(i));
			}
		}
		FacebookUtilsManager.getInstance().setFriends(selection);
		setResult(RESULT_OK);
		finish();
	}
}
