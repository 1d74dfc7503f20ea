/*
 * Runs the shared PlayerScreenTest checks on Audio172524 with the base class's default
 * expectations.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio172524Test extends PlayerScreenTest<Audio172524> {
    public Audio172524Test() {
        super(Audio172524.class);
    }
}
