/*
 * Checks that edits made in memory on a project read from a stream are written by saveXmlTo and
 * read back by a second editor, that the same path opened again keeps edits not yet saved, and
 * that saving to a directory gives false.
 */
package com.torletro.projectlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectXMLEditorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The project holds one clip with id 0, so after the one addVideoClip below a reader is
     * expected to count 2.
     */
    private static final String PROJECT = "<Project><Information title=\"T\" /><Theme id=\"-1\" />"
            + "<VideoSource><VideoClip id=\"0\" src=\"a\" position=\"0\" offset=\"0\" duration=\"1\" enter_trans_type=\"0\""
            + " leave_trans_type=\"1\" source_media_type=\"0\" /></VideoSource><AudioSource /></Project>";

    @Test
    public void savedEditsAreReadBackAndAFailedWriteReportsFalse() throws Exception {
        ProjectXMLEditor editor = new ProjectXMLEditor();
        assertTrue(editor.setXmlPath(new ByteArrayInputStream(PROJECT.getBytes())));
        editor.setThemeId("2");
        // The reads below expect index 1 to come back with path "b" and duration "7", the fifth
        // argument here.
        editor.addVideoClip(1, "b", 5, 6, 7, 1, -1, 2);
        File saved = folder.newFile("p.xml");
        assertTrue(editor.saveXmlTo(saved.getPath()));

        ProjectXMLEditor reader = new ProjectXMLEditor();
        assertTrue(reader.setXmlPath(saved.getPath()));
        assertEquals("2", reader.getThemeId());
        assertEquals(2, reader.getVideoClipCount());
        assertEquals("b", reader.getVideoClipPath(1));
        assertEquals("7", reader.getVideoClipDuration(1));
        // The same path again, built anew, keeps the unsaved edits.
        reader.setThemeId("1");
        // new String gives an equal path that is a different object, so the expectation covers
        // equal paths and not only the same reference.
        assertTrue(reader.setXmlPath(new String(saved.getPath())));
        assertEquals("1", reader.getThemeId());

        // The temporary folder's root is a directory, so the write there is expected to report
        // false rather than throw.
        assertFalse(editor.saveXmlTo(folder.getRoot().getPath()));
    }
}
