/*
 * Opens each entry of the Info menu and checks what it shows or starts. The text dialogs are
 * compared with the asset files they show, the About text with its resources and its link, and
 * Rate with the intent it starts and its fallback when no store app takes the first. Dialogs are
 * found by their fragment tag, which is the string of their title resource, and started activities
 * are read from Robolectric's shadow instead of being launched.
 */
package com.tortavo.molconstr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The Info menu: What's new, Help, About and Rate. */
public class InfoTest extends ActivityTest {

    /**
     * The message view of the dialog shown under the tag, as plain text.
     */
    private String message(int tag) {
        return ((TextView) dialog(tag).requireDialog().findViewById(android.R.id.message))
                .getText().toString();
    }

    /**
     * The whole asset as UTF-8, for an exact comparison with the dialog text.
     */
    private String asset(String name) throws IOException {
        try (InputStream in = activity.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void whatsNewAndHelpShowTheirTexts() throws IOException {
        // A what's new dialog is already open after launch; it is dismissed first so the one
        // opened from the menu is found under the tag.
        dialog(R.string.whatsnew).dismiss();
        idle();
        click(R.id.item_info);
        click(R.id.item_info_new);
        assertEquals(asset("whatsnew.txt"), message(R.string.whatsnew));
        click(R.id.item_info);
        click(R.id.item_info_help);
        assertEquals(asset("help.txt"), message(R.string.help));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aboutShowsItsTextAndTheWebsiteOpensOnATap() {
        click(R.id.item_info);
        click(R.id.item_info_about);
        String about = message(R.string.about);
        assertTrue(about.startsWith(activity.getString(R.string.about_description) + "\n"
                + activity.getString(R.string.about_website) + "\nVersion 1.5.0\n\n\u00a9 "));
        assertTrue(about.endsWith(activity.getString(R.string.about_author)));

        // A tap on the address opens the website
        TextView message = dialog(R.string.about).requireDialog().findViewById(android.R.id.message);
        int offset = about.indexOf(activity.getString(R.string.about_website));
        Layout layout = message.getLayout();
        // One pixel right of the address's first character and one above its line's baseline,
        // shifted by the padding into view coordinates, lands inside the link.
        float x = message.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 1;
        float y = message.getTotalPaddingTop() + layout.getLineBaseline(layout.getLineForOffset(offset)) - 1;
        touch(message, MotionEvent.ACTION_DOWN, x, y);
        touch(message, MotionEvent.ACTION_UP, x, y);
        // The link's click starts a VIEW intent, which the shadow records.
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.about_website)), website.getData());
    }

    @Test
    public void rateOpensTheStoreOrElseTheWebPage() {
        click(R.id.item_info);
        click(R.id.item_info_rate);
        // By default the shadow records any started intent, so the store URI comes first.
        assertEquals(Uri.parse("market://details?id=com.tortavo.molconstr"),
                shadowOf(activity).getNextStartedActivity().getData());

        // With no store app, the web page
        shadowOf(activity.getApplication()).checkActivities(true);
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.tortavo.molconstr");
        // Only the web intent resolves, to this browser, so the store intent now fails and the app
        // falls back to the web page.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, web), browser);
        click(R.id.item_info);
        click(R.id.item_info_rate);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }
}
