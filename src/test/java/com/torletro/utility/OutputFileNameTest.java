/*
 * Checks Utility.queryOutputFileName. Slashes and colons in the title become underscores, an
 * 8-digit and a 4-digit stamp and .mp4 follow, an existing file of that name moves the next answer
 * to a -1 suffix, and the whole name is cut to the given length.
 */
package com.torletro.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutputFileNameTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void namesAreCleanedShortenedAndNumbered() throws Exception {
        String dir = folder.getRoot().getPath();
        String name = Utility.queryOutputFileName(dir, "a/b:c", 255);
        assertTrue(name, name.matches("a_b_c-\\d{8}-\\d{4}\\.mp4"));
        new File(dir, name).createNewFile();
        // This holds only if both calls produce the same stamp.
        assertEquals(name.replace(".mp4", "-1.mp4"), Utility.queryOutputFileName(dir, "a/b:c", 255));

        assertEquals(20, Utility.queryOutputFileName(dir, "a long project title", 20).length());
    }
}
