package com.bratarel.print4d.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratarel.print4d.android.AppTestSupport;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.activity.DisplayActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Read the info tab: the asset screen opens on its info tab, which shows the info layer's
 * headline, its HTML description with lists as bullet lines, and the banner image from the backend.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoTabTest {

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void infoTabShowsHeadlineDescriptionAndBanner() throws Exception {
        AppTestSupport.startBackend();
        assertInfo(AppTestSupport.startAppToDisplay(), "Welcome to the Summer Festival", "banner.png",
                "Three days of music, food and art in the park.", "Opening concert on Friday",
                "Food market on the weekend", "Free entry for children");
        assertInfo(AppTestSupport.startAppToAsset("a3"), "Museum Night", "gallery3.png", "All halls open until midnight.");
    }

    /** pLines: the description's paragraph, then its list items, each on a line of its own with a bullet. */
    private static void assertInfo(DisplayActivity pDisplay, String pHeadline, String pBanner, String... pLines) throws Exception {
        View content = pDisplay.findViewById(R.id.contentScroll);
        AppTestSupport.waitFor("the info content", () -> content.getVisibility() == View.VISIBLE);
        assertEquals(pHeadline, ((TextView) pDisplay.findViewById(R.id.headline)).getText().toString());
        // Android 7 and later render ul and li themselves (BulletSpan); older ones leave them to HtmlTagHandler ("\u2022 ")
        Spanned description = (Spanned) ((TextView) pDisplay.findViewById(R.id.description)).getText();
        List<String> lines = new ArrayList<>();
        for (String line : description.toString().split("\n")) {
            if (!line.trim().isEmpty()) {
                int start = description.toString().indexOf(line);
                boolean bullet = line.startsWith("\u2022 ") || description.getSpans(start, start, BulletSpan.class).length > 0;
                lines.add((bullet ? "* " : "") + line.replace("\u2022 ", "").trim());
            }
        }
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < pLines.length; i++) {
            expected.add((i > 0 ? "* " : "") + pLines[i]);
        }
        assertEquals(expected, lines);
        ImageView banner = pDisplay.findViewById(R.id.banner);
        try (InputStream served = new FileInputStream("stubs/backend/data/images/" + pBanner)) {
            assertTrue(((BitmapDrawable) banner.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeStream(served)));
        }
    }
}
