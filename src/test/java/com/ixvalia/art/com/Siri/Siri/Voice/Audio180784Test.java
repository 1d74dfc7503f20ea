/*
 * Runs the shared PlayerScreenTest checks on Audio180784 with the base class's default
 * expectations.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio180784Test extends PlayerScreenTest<Audio180784> {
    public Audio180784Test() {
        super(Audio180784.class);
    }
}
