/*
 * Runs the shared PlayerScreenTest checks on Audio180785 with the base class's default
 * expectations.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio180785Test extends PlayerScreenTest<Audio180785> {
    public Audio180785Test() {
        super(Audio180785.class);
    }
}
