/*
 * Lets the user pick which Facebook page to target, after making sure the session holds the
 * manage_pages permission, and shows the choice in a single-choice dialog. fetchPages drives the
 * flow. Without the permission it requests it once, and fetchPagesAfterPermission continues once
 * the grant has been handled. With the permission it registers itself as a host callback handler
 * and waits for onProgress to report the fetch result. On success, loadPages rebuilds the parallel
 * label and id arrays and the chooser opens. Its click listener stores the chosen index and passes
 * the id and name to every registered OnTargetPageChangedListener.
 */
package streame.client.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.facebook.Session;

import renlario.client.RenlarioActivity;
import renlario.client.application.Utils;
import renlario.client.commmanager.IHostingApplicationCallbackHandler;
import renlario.client.protocol.responsecontainers.ResponseObject_FacebookPages;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Handles fetching and managing Facebook pages.
 */
public class FBPagesHandler implements IHostingApplicationCallbackHandler
{

	public static final String TAG = FBPagesHandler.class.getSimpleName();

	/**
	 * Read from MainActivity's static field once, at construction, and used for every later
	 * readiness check, callback registration and fetch.
	 */
	private RenlarioActivity hostActivity;
	private Activity activity;
	/**
	 * Null until loadPages runs; getSelectedPageName treats null as the no-pages case.
	 */
	private Vector<ResponseObject_FacebookPages> pages;
	private ProgressDialog progressDialog;
	boolean hasPages;
	/**
	 * pageIds and pageLabels are parallel arrays indexed by selectedIndex; they are
	 * package-private so TargetPageChoiceListener can read them and write selectedIndex.
	 */
	String[] pageIds;
	CharSequence[] pageLabels;
	int selectedIndex;
	private String selectedPageId;
	/**
	 * Set only after a successful fetch; from then on fetchPages opens the chooser instead of
	 * fetching again.
	 */
	private boolean pagesFetched;
	/**
	 * Stops a second permission request while one is pending; it is cleared only when the request
	 * could not be started.
	 */
	public boolean permissionRequested;
	List<OnTargetPageChangedListener> targetPageListeners = new ArrayList<OnTargetPageChangedListener>();

	/**
	 * @param activity
	 *            The host activity which will give the UI context for displaying dialogs etc.
	 */
	public FBPagesHandler(Activity activity)
	{
		super();
		this.hostActivity = MainActivity.renlarioActivity;
		this.activity = activity;
	}

	/**
	 * Builds the page choice lists, falling back to the user timeline when there are no pages.
	 */
	public void loadPages()
	{
		pages = Utils.getFacebookPages();
		hasPages = pages != null && !pages.isEmpty();
		if (hasPages)
		{
			// Matched case-insensitively against each page id, so a saved "abc" selects a page
			// whose id is "ABC".
			selectedPageId = Utils.getTargetFacebookPageId();
			selectedIndex = -1;
			int numPages = pages.size();
			pageLabels = new CharSequence[numPages];
			pageIds = new String[numPages];
			for (int i = 0; i < numPages; i++)
			{
				ResponseObject_FacebookPages page = pages.get(i);
				pageLabels[i] = page.name;
				pageIds[i] = page.id;
				if (selectedPageId.equalsIgnoreCase(page.id))
					selectedIndex = i;
			}

			// If the saved id matches none of the pages, the first page is preselected. With ids
			// [A, B, C] and a saved "b" the index is 1; with a saved "z" it falls back to 0.
			if (selectedIndex < 0)
			{
				selectedIndex = 0;
			}
		}
		else
		{
			// Without pages, a single placeholder entry serves as both label and id, so the
			// chooser still has one item to show.
			pageLabels = new CharSequence[1];
			pageIds = new String[1];
			pageLabels[0] = "User Timeline";
			pageIds[0] = "User Timeline";
			selectedIndex = 0;
		}
	}

	/**
	 * Requests the 'Manage Pages' permission, fetches the pages list or shows the page chooser.
	 */
	public void fetchPages()
	{
		// When the app isn't ready, the permission and fetch steps are skipped and the chooser
		// shows whatever lists already exist.
		if (hostActivity.isAppReady())
		{
			Session session = Session.getActiveSession();
			if (!FacebookUtilsManager.getInstance().hasPermissions(session, FacebookUtilsManager.managePagesPermissions))
			{
				if (!permissionRequested)
				{
					showProgress("Requesting 'Manage Pages' permission");
					permissionRequested = true;
					// A false return means there was no active session or the request threw. The
					// flag and progress dialog are then reset, so a later call can try again.
					if (!FacebookUtilsManager.getInstance().requestPublishPermissions(activity, FacebookUtilsManager.managePagesPermissions))
					{
						permissionRequested = false;
						hideProgress();
					}
				}
			}
			else
			{
				if (!pagesFetched)
				{
					// Registered before the fetch starts so its progress reports reach onProgress;
					// onFetchResult removes it again.
					hostActivity.addCallbackHandler(this);
					showProgress("Fetching list of pages");
					hostActivity.fetchFacebookPages();
				}
				else
				{
					showPageChooser();
				}
			}
		}
		else
		{
			showPageChooser();
		}
	}

	private void onFetchResult(int result)
	{
		// Deregistering first, on both outcomes, keeps later progress reports from re-entering
		// this handler.
		hostActivity.removeCallbackHandler(this);
		hideProgress();
		// 125 signals a successful fetch
		if (result == 125)
		{
			Log.i(TAG, "successfully fetched Facebook Pages");
			pagesFetched = true;
			// The lists are rebuilt from the freshly stored pages before the chooser reads them.
			loadPages();
			showPageChooser();
		}
		else
		{
			Log.e(TAG, "error fetching Facebook Pages");
		}
	}

	private void showPageChooser()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.select_target_page);
		builder.setCancelable(true);
		// selectedIndex preselects the current entry. The listener keeps a reference to this
		// handler so it can update the selection.
		builder.setSingleChoiceItems(pageLabels, selectedIndex, new TargetPageChoiceListener(this));
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public void fetchPagesAfterPermission()
	{
		// Clears the permission progress dialog. Unlike fetchPages, this fetches again even if
		// pagesFetched is already set.
		hideProgress();
		Session session = Session.getActiveSession();

		if (FacebookUtilsManager.getInstance().hasPermissions(session, FacebookUtilsManager.managePagesPermissions))
		{
			hostActivity.addCallbackHandler(this);
			showProgress("Fetching list of pages");
			hostActivity.fetchFacebookPages();
		}
		else
		{
			Log.w(TAG, "User didn't grant permission");
		}
	}

	private void showProgress(String title)
	{
		// A single ProgressDialog is reused for both the permission phase and the fetch phase;
		// only its title changes.
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(activity);
		}
		progressDialog.setTitle(title);
		progressDialog.setMessage(activity.getString(R.string.loading));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void hideProgress()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.cancel();
		}
	}

	@Override
	public void onCompleted()
	{
	}

	@Override
	public void onNotify(int code)
	{
	}

	@Override
	public void onProgress(int phase, int result, Object data)
	{
		// Only the final results (124 or 125) of phase 1000 end the pages fetch
		switch (phase)
		{
		case 1000:
			switch (result)
			{
			case 125:
			case 124:
				onFetchResult(result);
				break;

			default:
				break;
			}
		default:
			break;
		}
	}

	@Override
	public void onResult(int retCode, boolean completed, Object thirdParty)
	{
	}

	public String getSelectedPageName()
	{
		// With no page list it returns the placeholder name without indexing; otherwise it returns
		// the label at selectedIndex.
		return pages == null ? "User Timeline" : pageLabels[selectedIndex].toString();
	}

	public void addTargetPageListener(OnTargetPageChangedListener l)
	{
		// Duplicates are ignored, so each listener is notified at most once per selection.
		if (!targetPageListeners.contains(l))
			targetPageListeners.add(l);
	}

	public void removeTargetPageListener(OnTargetPageChangedListener l)
	{
		if (targetPageListeners.contains(l))
			targetPageListeners.remove(l);
	}

	public interface OnTargetPageChangedListener
	{
		public void onTargetPageChanged(String pageId, final String pageName);
	}

	static class TargetPageChoiceListener implements DialogInterface.OnClickListener
	{
		final FBPagesHandler handler;

		TargetPageChoiceListener(FBPagesHandler handler)
		{
			this.handler = handler;
		}

		@Override
		public void onClick(DialogInterface dialog, int item)
		{
			// With only the placeholder entry, a tap just closes the dialog; the selection and
			// listeners are left untouched.
			if (handler.hasPages)
			{
				handler.selectedIndex = item;

				for (OnTargetPageChangedListener l : handler.targetPageListeners)
				{
					l.onTargetPageChanged(handler.pageIds[handler.selectedIndex].toString(), handler.pageLabels[handler.selectedIndex].toString());
				}
			}
			dialog.dismiss();
		}
	}
}
