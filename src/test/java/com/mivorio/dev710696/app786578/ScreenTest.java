/*
 * Opens each screen through the shared host and checks its toolbar title, the track rows and the
 * player controls. Every non-podcast track in the screen's resource arrays must appear as a row,
 * in order, and the controls must show with no track chosen.
 */
package com.mivorio.dev710696.app786578;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Collection;

/**
 * Each screen, started from its launcher entry as Android starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHost.screens();
    }

    private final String screen;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Test
    public void opensWithTitleTracksAndControls() throws Exception {
        Activity activity = new AppHost().open(screen, null);

        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
        // The title string and the track arrays are found by the screen's name, such as
        // <screen>_activity_title.
        assertEquals(activity.getString(AppHost.res("string", screen + "_activity_title")), toolbar.getTitle().toString());

        // Without its feed, the podcast entry adds no rows.
        String[] titles = activity.getResources().getStringArray(AppHost.res("array", screen + "_track_titles"));
        String[] types = activity.getResources().getStringArray(AppHost.res("array", screen + "_track_types"));
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // Rows are counted apart from i, because podcast entries are skipped and leave no row.
        int row = 0;
        for (int i = 0; i < titles.length; i++) {
            if (!types[i].equals("podcast")) {
                assertEquals(titles[i], ((TextView)list.getChildAt(row++).findViewById(R.id.row_title)).getText().toString());
            }
        }
        // Every listed track is laid out as a child view, and no extra rows exist.
        assertEquals(row, list.getChildCount());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_controls).getVisibility());
        // Nothing has played yet, so the controls show the no-track text.
        assertEquals(activity.getString(R.string.no_track), ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
    }
}
