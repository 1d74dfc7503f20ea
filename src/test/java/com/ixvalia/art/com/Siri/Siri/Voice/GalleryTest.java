/*
 * Checks the gallery's grid and context menu in Robolectric. Tapping a cell opens
 * Gallery99591_Content showing that photo. Sharing hands out a content URI that must serve the
 * asset's exact bytes and type. Setting a wallpaper first asks for storage permission, then copies
 * the photo into the public Pictures folder and opens an ATTACH_DATA chooser.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

/** The gallery's tap and long-press menu: the detail screen, share, and set as wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    Gallery99591 gallery;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        gallery = Robolectric.buildActivity(Gallery99591.class).setup().get();
    }

    /**
     * Reads a stream to its end in 8 KB chunks and closes it, so the asset's bytes and the
     * provider's bytes can be compared whole.
     */
    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Delivers a fake menu item straight to onContextItemSelected. In these tests the group picks
     * the action (1 for wallpaper, 3 for share) and the item id is the photo's position.
     */
    void choose(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        gallery.onContextItemSelected(item);
    }

    @Test
    public void theDetailScreenShowsTheTappedPhoto() {
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        // The second cell is photo_2, whose first pixel is the green checked below.
        grid.getChildAt(1).performClick();
        Intent opened = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery99591_Content.class.getName(), opened.getComponent().getClassName());

        Gallery99591_Content detail = Robolectric.buildActivity(Gallery99591_Content.class, opened).setup().get();
        ImageView photo = detail.findViewById(R.id.photo);
        // The photo decodes in the background, so the test waits until the view has a drawable.
        Host.await(() -> photo.getDrawable() != null);
        int pixel = ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(0, 0);
        assertEquals("photo_2 is green", Color.rgb(46, 125, 50), pixel);
        assertEquals(480, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // Up finishes the detail screen without starting another gallery activity.
        detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue("Up returns to the gallery", detail.isFinishing());
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void theSharedUriServesThePhotosBytes() throws Exception {
        choose(3, 0);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        // The share intent is wrapped in a chooser, so the real intent is in EXTRA_INTENT and its
        // URI in EXTRA_STREAM.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] served = read(gallery.getContentResolver().openInputStream(stream));
        byte[] asset = read(gallery.getAssets().open("Gallery99591/gallery_645972_633959_99591/photo_1.png"));
        // Reading through the resolver must return the asset's bytes unchanged; the provider's
        // openFd can do this only for assets stored uncompressed.
        assertArrayEquals(asset, served);
        assertEquals("image/png", gallery.getContentResolver().getType(stream));
    }

    @Test
    public void setAsWallpaperCopiesThePhotoAndStartsTheChooserOnceAllowed() {
        choose(1, 2);
        // Request code 2 links the permission result back to the wallpaper action; the permission
        // request is the only activity started so far.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        assertEquals("only the permission is asked for", "android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(gallery).getNextStartedActivity().getAction());

        // The grant is set on the app and the result is delivered by hand, since Robolectric shows
        // no permission dialog.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gallery.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
        // The copy is written to Pictures/Siri Siri Voice as wallpaper.png.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Siri Siri Voice/wallpaper.png");
        assertTrue(copy.exists());
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertNotNull(attach.getData());

        // A second wallpaper request finds wallpaper.png taken and writes wallpaper1.png next to
        // it.
        choose(1, 0);
        assertTrue("a second copy gets a new name", new File(copy.getParentFile(), "wallpaper1.png").exists());
    }
}
