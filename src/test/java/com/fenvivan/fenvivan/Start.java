package com.fenvivan.fenvivan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): `mvn -q test -Dtest=Start`, with `-Dlauncher=tv` for a TV start. Not a test:
 * surefire's default run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        System.out.println(AppStart.describe(AppStart.launch("tv".equals(System.getProperty("launcher")))));
    }
}
