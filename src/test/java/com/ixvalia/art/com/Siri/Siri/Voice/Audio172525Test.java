/*
 * Runs the shared player-screen tests on Audio172525, expecting its display not to blink while
 * playback is paused.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio172525Test extends PlayerScreenTest<Audio172525> {
    public Audio172525Test() {
        super(Audio172525.class);
    }

    @Override
    boolean blinksWhilePaused() {
        return false;
    }
}
