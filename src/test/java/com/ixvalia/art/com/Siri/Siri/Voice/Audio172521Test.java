/*
 * Runs the shared player-screen tests on Audio172521, whose screen is expected to show a track's
 * tags.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio172521Test extends PlayerScreenTest<Audio172521> {
    public Audio172521Test() {
        super(Audio172521.class);
    }

    @Override
    boolean showsTags() {
        return true;
    }
}
