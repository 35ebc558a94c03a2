/*
 * Checks two view helpers under Robolectric: that the column grid layout manager changes its span
 * count to suit the width it is laid out at on a large screen and keeps its columns on a normal
 * one, and that the custom checkbox preference lifts the single-line limit on its title when
 * bound.
 */
package br.veldato.CantoCodornaDeNordeste;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /** A 1700 pixel wide grid of 3 columns, attached to its window before it has a width. */
    private ColumnGridLayoutManager gridAfterFirstLayout() {
        // The activity is fully set up before the recycler is attached, and idling the main looper
        // runs the pending layout pass at the 1700-pixel width.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        activity.setContentView(recycler, new ViewGroup.LayoutParams(1700, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    /**
     * At mdpi one dp is one pixel, so this screen is 1200 pixels wide and counts as xlarge.
     */
    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-land-mdpi")
    public void gridOnALargeScreenTakesTheSpansNearestTheColumnWidth() {
        // The screen's 1200 pixels in 3 columns: 400 each; 1700 / 4 = 425 is nearest.
        ColumnGridLayoutManager manager = gridAfterFirstLayout();
        assertEquals(4, manager.getSpanCount());
        // Attached again, it starts once more from its 3 columns.
        RecyclerView recycler = manager.recyclerRef.get();
        ViewGroup parent = (ViewGroup) recycler.getParent();
        // The view is removed and added again without idling the looper, and the span count read
        // straight after is still 4.
        parent.removeView(recycler);
        parent.addView(recycler);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void gridOnANormalScreenKeepsItsColumns() {
        // With the default qualifiers the screen is not large, so the 1700-pixel width still
        // leaves 3 columns.
        assertEquals(3, gridAfterFirstLayout().getSpanCount());
    }

    @Test
    public void checkboxPreferenceLetsItsTitleWrap() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to take more than one line");
        LinearLayout layout = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // The title starts single-line so that binding has to change its maximum lines;
        // Integer.MAX_VALUE means no line limit.
        title.setSingleLine(true);
        layout.addView(title);
        // The test holder wraps the layout so that binding finds the title by android.R.id.title.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(layout));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
        // A layout without a title is bound as the library binds it.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new LinearLayout(context)));
    }
}
