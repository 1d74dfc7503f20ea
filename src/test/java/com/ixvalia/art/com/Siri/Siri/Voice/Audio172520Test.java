/*
 * Runs the shared PlayerScreenTest checks on Audio172520 with the base class's default
 * expectations.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio172520Test extends PlayerScreenTest<Audio172520> {
    public Audio172520Test() {
        super(Audio172520.class);
    }
}
