package streame.client.application.ui_components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.amobee.adsdk.AmobeeAdPlaceholder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import renlario.client.application.AppSettings;
import streame.client.application.MainActivity;
import streame.client.application.R;
import streame.client.db.MovieTable;

@RunWith(RobolectricTestRunner.class)
public class MovieAdapterTest {
    MainActivity a;
    ListView list;

    @Before
    public void open() {
        streame.client.TestSupport.device();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.getSharedPreferences("UserSettings", 0).edit().putString("fbUID", "100").commit();
        list = (ListView) a.findViewById(R.id.pull_to_refresh_view);
    }

    static Object[] row(int id, String title, int live, long length, String createdAt, String page, String fbUid) {
        return new Object[] {title, live, "http://t/" + id, createdAt, createdAt, length, id, "vc", null, null, "",
                page, "", "Ann", "Lee", fbUid, 1, "http://m/" + id};
    }

    static MovieAdapter adapter(MainActivity a, int rows) {
        MatrixCursor c = new MatrixCursor(MovieTable.COLUMN_NAMES);
        for (int i = 0; i < rows; i++) {
            c.addRow(row(i, "m" + i, 0, 60, "2020-01-01 00:00:00", "", "200"));
        }
        return new MovieAdapter(a, c);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void emptyListsShowTheirTextAndEveryTenthRowIsAnAd() {
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals(a.getString(R.string.empty_feed), ((TextView) list.getEmptyView()).getText().toString());
        ((ListView) a.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        ListView gallery = (ListView) a.findViewById(R.id.pull_to_refresh_view);
        assertEquals(a.getString(R.string.empty_gallery), ((TextView) gallery.getEmptyView()).getText().toString());

        assertEquals(9, adapter(a, 9).getCount());
        MovieAdapter m = adapter(a, 20);
        assertEquals(22, m.getCount());
        for (int p = 0; p < 22; p++) {
            View v = m.getView(p, null, list);
            if (p == 9 || p == 19) {
                assertTrue(v instanceof AmobeeAdPlaceholder);
                assertNull(m.getItem(p));
            } else {
                assertEquals("m" + (p - (p > 19 ? 2 : p > 9 ? 1 : 0)), text(v, R.id.text_title));
            }
        }
    }

    @Test
    public void rowShowsLiveOrLengthPageAgeAndRemoveOnlyOnOwnRows() {
        String twoMinutesAgo = MainActivity.dateFormat.format(new java.util.Date(System.currentTimeMillis() - 120000));
        MatrixCursor c = new MatrixCursor(MovieTable.COLUMN_NAMES);
        c.addRow(row(1, "mine", 1, 0, twoMinutesAgo, "Cafe", "100"));
        Object[] theirsRow = row(2, "theirs", 0, 125, "last Tuesday", "", "200");
        theirsRow[17] = ""; // no movie URL: shared as the portal's page
        c.addRow(theirsRow);
        MovieAdapter m = new MovieAdapter(a, c);

        View mine = m.getView(0, null, list);
        assertEquals("Ann Lee", text(mine, R.id.text_name));
        assertEquals("on Cafe", text(mine, R.id.text_page));
        assertEquals("live", text(mine, R.id.text_duration));
        assertEquals(Color.RED, ((TextView) mine.findViewById(R.id.text_duration)).getCurrentTextColor());
        assertEquals("2 minutes ago", text(mine, R.id.text_date));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.button_remove).getVisibility());

        View theirs = m.getView(1, null, list);
        assertEquals(View.GONE, theirs.findViewById(R.id.text_page).getVisibility());
        assertEquals(" 2:05", text(theirs, R.id.text_duration));
        assertEquals(Color.BLACK, ((TextView) theirs.findViewById(R.id.text_duration)).getCurrentTextColor());
        assertEquals("last Tuesday", text(theirs, R.id.text_date));
        assertEquals(View.GONE, theirs.findViewById(R.id.button_remove).getVisibility());
        assertEquals(View.GONE, theirs.findViewById(R.id.label_remove).getVisibility()); // issue 42: the word goes with it
        AppSettings.getInstance().securedPortalAddress = "https://portal.test";
        theirs.findViewById(R.id.button_share).performClick();
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://portal.test/StreaMe?id=2&vc=vc&item=lp", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
