/*
 * Drives the app's launcher screen under Robolectric with native graphics. launch resolves the
 * launcher activity through the package manager and brings it up. print walks the view tree and
 * collects visible text, and the first test also renders the whole window into a PNG. Both tests
 * find the gallery's row by its position in HomeActivity.SCREENS through indexOf. The second test
 * clicks that row, builds Gallery99591 from the captured intent, waits for every thumbnail, and
 * checks that Up starts HomeActivity and finishes the gallery.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Starts the app from the launcher activity that the manifest declares, prints what the home
 * screen shows and writes target/home.png; then opens the gallery from it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest {

    static Activity launch() throws Exception {
        // The intent is limited to the app's own package, so only activities from its manifest can
        // match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // The first match is taken, so with several launcher activities the pick is whichever the
        // package manager lists first; an empty result throws IndexOutOfBoundsException, and
        // asSubclass throws ClassCastException for a class that is not an Activity.
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name)
                .asSubclass(Activity.class);
        // The launcher intent is passed on so that the screen's getIntent sees the same action and
        // category a real start would carry.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, main);
        return controller.setup().visible().get();
    }

    /**
     * Walks the tree depth first, in child order. Returning before the recursion means a hidden or
     * gone view drops its whole subtree. Every TextView with non-empty text adds one line, so
     * Button and EditText labels are printed too.
     */
    static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void homeScreenStartsAndListsTheGallery() throws Exception {
        Activity home = launch();
        // The decor view is the window's top view, so the dump and the picture include the window
        // decoration as well as the activity's layout.
        View root = home.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        print(root, text);
        System.out.print(text);
        // The size comes from the laid-out decor view; if layout had left a size of 0,
        // createBitmap would throw IllegalArgumentException.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The relative path resolves against the test JVM's working directory, and
        // FileOutputStream throws FileNotFoundException if the target directory does not exist.
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + png.getAbsolutePath());

        ListView list = home.findViewById(R.id.list);
        // The adapter item at the gallery's index in SCREENS must equal the gallery's title
        // string, which ties the list order to the order of SCREENS.
        assertEquals(home.getString(R.string.Gallery99591_activity_title),
                list.getAdapter().getItem(indexOf(Gallery99591.class)));
    }

    /**
     * Returns -1 for a class that is not in SCREENS, and the callers then fail in getItem,
     * getChildAt or performItemClick.
     */
    static int indexOf(Class<?> screen) {
        return java.util.Arrays.asList(HomeActivity.SCREENS).indexOf(screen);
    }

    @Test
    public void tappingTheGalleryOpensItWithOneThumbnailPerPhoto() throws Exception {
        Activity home = launch();
        ListView list = home.findViewById(R.id.list);
        int position = indexOf(Gallery99591.class);
        // getChildAt counts attached rows, which match adapter positions only while the list is
        // unscrolled, as it is right after launch. Robolectric records the resulting startActivity
        // call instead of running the new screen.
        list.performItemClick(list.getChildAt(position), position, position);
        // getNextStartedActivity also removes the intent from the recorded queue.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Gallery99591.class.getName(), started.getComponent().getClassName());

        Gallery99591 gallery = Robolectric.buildActivity(Gallery99591.class, started).setup().visible().get();
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        // The expected thumbnail count is the length of the gallery's photo file array resource.
        int photos = gallery.getResources().getStringArray(R.array.Gallery99591_photo_index_files).length;
        assertEquals(photos, recycler.getAdapter().getItemCount());
        for (int i = 0; i < photos; i++) {
            ImageView thumbnail = recycler.getChildAt(i).findViewById(R.id.thumbnail);
            // Each try sleeps 20 ms and then runs whatever is posted to the main looper, so
            // results loaded in the background can reach the view; after 100 tries, about 2 s per
            // thumbnail, the assert fails.
            for (int tries = 0; thumbnail.getDrawable() == null && tries < 100; tries++) {
                Thread.sleep(20);
                shadowOf(gallery.getMainLooper()).idle();
            }
            assertNotNull(thumbnail.getDrawable());
        }

        // android.R.id.home is the id the Up button reports, and the gallery must answer it by
        // starting HomeActivity and finishing itself.
        gallery.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals("Up goes home", HomeActivity.class.getName(),
                shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gallery.isFinishing());
    }
}
