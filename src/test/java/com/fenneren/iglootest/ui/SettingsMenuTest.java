/*
 * Checks that each entry of the main screen's settings menu starts the screen it names, using
 * Robolectric. For each entry, open() taps it, takes the intent that tap started from the main
 * activity's shadow, checks the intent's target class and then builds that activity from the same
 * intent. One main activity serves the whole test, so the entries are tapped in turn. Some opened
 * screens are checked for their content. The file-load entry is checked last, because it starts a
 * picker for a result instead of a plain screen.
 */
package com.fenneren.iglootest.ui;

import android.content.ClipDescription;
import android.content.Intent;
import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.ui.activitys.AboutActivity;
import com.fenneren.iglootest.ui.activitys.GetMoreLightsActivity;
import com.fenneren.iglootest.ui.activitys.HelpAndSupportActivity;
import com.fenneren.iglootest.ui.activitys.MainActivity;
import com.fenneren.iglootest.ui.activitys.PasscodeActivity;
import com.fenneren.iglootest.ui.activitys.ResetlightActivity;
import com.fenneren.iglootest.ui.activitys.SwitchActivity;
import com.fenneren.iglootest.ui.fragments.ResetlightFragment;
import com.fenneren.iglootest.ui.otaui.OtaUpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.fenneren.iglootest.ui.UiTestSupport.click;
import static com.fenneren.iglootest.ui.UiTestSupport.idle;
import static com.fenneren.iglootest.ui.UiTestSupport.screen;
import static com.fenneren.iglootest.ui.UiTestSupport.settings;
import static com.fenneren.iglootest.ui.UiTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    /**
     * Each call to getNextStartedActivity takes the oldest started intent off the shadow's queue,
     * so each entry's intent is checked exactly once. If the entry starts nothing, the intent is
     * null and getComponent throws.
     */
    private static <T extends Activity> T open(MainActivity a, int entryId, Class<T> screen) {
        settings(a, entryId);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the intent the menu sent, so it sees that intent's extras.
        // setup() takes it through create, start and resume, and idle(100) then runs anything it
        // posted within 100 ms.
        T opened = Robolectric.buildActivity(screen, intent).setup().get();
        idle(100);
        return opened;
    }

    @Test
    public void eachEntryStartsItsScreen() {
        // This one main activity is reused by every open() below, and each tap goes through its
        // menu.
        MainActivity a = start().get();
        click(a, R.id.left_title_tv);

        open(a, R.id.password_tv, PasscodeActivity.class);
        open(a, R.id.update_tv, OtaUpdateActivity.class);
        // A rebuilt screen keeps its one restored fragment.
        SwitchActivity guide = open(a, R.id.reset_light_guide, SwitchActivity.class);
        // recreate() destroys the activity and rebuilds it from its saved state. A screen that
        // added its fragment again on top of the restored one would hold 2 fragments here instead
        // of 1.
        guide = Robolectric.buildActivity(SwitchActivity.class, guide.getIntent()).setup().recreate().get();
        assertEquals(1, guide.getSupportFragmentManager().getFragments().size());

        // The version text is passed as the assertion message, so a failure shows the text that
        // was found.
        String version = ((TextView) open(a, R.id.about_tv, AboutActivity.class).findViewById(R.id.textVersion)).getText().toString();
        assertTrue(version, version.contains("1.0"));

        // The first child of the screen's container is taken to be a TextView. Its text must equal
        // the string resource exactly.
        String more = ((TextView) ((FrameLayout) open(a, R.id.get_more_light_tv, GetMoreLightsActivity.class)
                .findViewById(R.id.container)).getChildAt(0)).getText().toString();
        assertEquals(a.getString(R.string.ui_get_more_lights_text), more);
        HelpAndSupportActivity help = open(a, R.id.help_and_support_tv, HelpAndSupportActivity.class);
        assertEquals(a.getString(R.string.ui_help_and_support_text),
                ((TextView) ((FrameLayout) help.findViewById(R.id.container)).getChildAt(0)).getText().toString());

        // The switch_QA entry leads to ResetlightActivity, while reset_light_guide above led to
        // SwitchActivity.
        ResetlightActivity reset = open(a, R.id.switch_QA, ResetlightActivity.class);
        assertTrue(screen(reset) instanceof ResetlightFragment);

        settings(a, R.id.load_file_tv);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(7, pick.requestCode);
        // The picker offers the shared configuration files.
        assertTrue(ClipDescription.compareMimeTypes("application/json", pick.intent.getType()));
    }
}
