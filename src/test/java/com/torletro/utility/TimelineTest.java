package com.torletro.utility;

import static org.junit.Assert.assertEquals;

import com.torletro.projectlist.ProjectList;
import com.torletro.projectlist.ProjectList.ClipElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/**
 * The Travel theme: intro 3 s (clip in at 1 s), two transitions of 1 s (clip in and out at 0.5 s),
 * outro 3 s (clip out at 1 s).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineTest {
    private ProjectList mProjectList;

    @Before
    public void setUp() {
        mProjectList = (ProjectList) RuntimeEnvironment.getApplication();
        Utility.createProject(null, mProjectList);
        mProjectList.setThemeId(0, 0);
    }

    private ArrayList<ClipElement> timeline(long... durations) {
        ArrayList<ClipElement> clips = new ArrayList<ClipElement>();
        for (int i = 0; i < durations.length; i++) {
            clips.add(new ClipElement(i, "/sdcard/photo" + i + ".jpg", 0, 0, durations[i], 0, 1, 2));
        }
        mProjectList.updateVideoClip(0, clips);
        return Utility.getProjectTimeLine(RuntimeEnvironment.getApplication(), mProjectList, 0).clipList;
    }

    private static void assertClip(ClipElement clip, long position, long duration, int enter, int leave) {
        assertEquals(position, clip.getPosition());
        assertEquals(duration, clip.getDuration());
        assertEquals(enter, clip.getEnterTransType());
        assertEquals(leave, clip.getLeaveTransType());
    }

    @Test
    public void clipsGetPositionsIntroOutroAndTheProjectItsDuration() {
        ArrayList<ClipElement> clips = timeline(5000000, 5000000, 5000000);
        assertClip(clips.get(0), 1000000, 5000000, 0, 1);
        assertClip(clips.get(1), 6000000, 5000000, 1, 2);
        assertClip(clips.get(2), 11000000, 5000000, 2, -1);
        assertEquals(17999999, Utility.getProjectTimeLine(RuntimeEnvironment.getApplication(), mProjectList, 0).prjDuraitonUS);

        mProjectList.setThemeId(0, -1);
        assertEquals(15000000, Utility.getProjectTimeLine(RuntimeEnvironment.getApplication(), mProjectList, 0).prjDuraitonUS);
    }

    @Test
    public void transitionsCycleThroughTheThemesTransitions() {
        ArrayList<ClipElement> clips = timeline(5000000, 5000000, 5000000, 5000000, 5000000);
        int[][] expected = { { 0, 1 }, { 1, 2 }, { 2, 1 }, { 1, 2 }, { 2, -1 } };
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], clips.get(i).getEnterTransType());
            assertEquals(expected[i][1], clips.get(i).getLeaveTransType());
        }
    }

    @Test
    public void shortClipsAreStretchedToTheirTransitions() {
        ArrayList<ClipElement> clips = timeline(1000000, 100000, 1000000);
        // intro 3 - 1 s, then the 0.5 s clip out of transition 1
        assertEquals(2500000, clips.get(0).getDuration());
        // transition 1 is 1 - 0.5 s, then the clip out of transition 2
        assertEquals(1000000, clips.get(1).getDuration());
        // transition 2 is 1 - 0.5 s, then the outro's 1 s clip out
        assertEquals(1500000, clips.get(2).getDuration());
    }

    @Test
    public void zeroLengthClipsAreSkippedAndTheLastClipStillGetsTheOutro() {
        ArrayList<ClipElement> clips = timeline(5000000, 0, 5000000, 0);
        assertEquals(2, clips.size());
        assertClip(clips.get(0), 1000000, 5000000, 0, 1);
        assertEquals(6000000, clips.get(1).getPosition());
        assertEquals(1, clips.get(1).getEnterTransType());
        assertEquals(-1, clips.get(1).getLeaveTransType());
        // a photo ending in the outro gets just the length that its transitions need
        assertEquals(1500000, clips.get(1).getDuration());
        // with no clip of positive length the timeline is empty
        assertEquals(0, timeline(0, 0).size());
    }
}
