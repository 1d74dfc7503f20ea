/*
 * Runs the shared PlayerScreenTest checks on Audio172522 with the base class's default
 * expectations.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio172522Test extends PlayerScreenTest<Audio172522> {
    public Audio172522Test() {
        super(Audio172522.class);
    }
}
