/*
 * Launching through the system driver must open the audio screen, and its list must show the three
 * sample tracks in playlist order.
 */
package com.velneto.chebbilal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsTheSamplePlaylist() {
        SystemDriver system = new SystemDriver();
        Activity activity = system.launch().get();
        assertEquals(Audio493502.class, activity.getClass());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The count is checked first, so the title loop below never asks for a row beyond the
        // list.
        assertEquals(3, list.getAdapter().getItemCount());
        String[] titles = {"Welcome tone", "chime high", "chime low"};
        for (int i = 0; i < titles.length; i++) {
            TextView title = SystemDriver.row(activity, i).findViewById(R.id.track_row_title);
            assertEquals(titles[i], title.getText().toString());
        }
    }
}
