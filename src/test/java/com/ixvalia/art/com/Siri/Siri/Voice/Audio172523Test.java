/*
 * Runs the shared player-screen tests on Audio172523, whose screen is expected to show a track's
 * tags.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio172523Test extends PlayerScreenTest<Audio172523> {
    public Audio172523Test() {
        super(Audio172523.class);
    }

    @Override
    boolean showsTags() {
        return true;
    }
}
