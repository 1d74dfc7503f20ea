/*
 * Runs the shared player-screen tests on Audio172519, whose screen is expected to show a track's
 * tags.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio172519Test extends PlayerScreenTest<Audio172519> {
    public Audio172519Test() {
        super(Audio172519.class);
    }

    @Override
    boolean showsTags() {
        return true;
    }
}
