/*
 * Checks that RangeSlider keeps the selection's start and end at least 500 apart, refuses a start
 * beyond the range, and holds the progress inside the selection.
 */
package com.torletro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RangeSliderTest {
    @Test
    public void theSelectionKeepsItsMinimumGapAndTheProgressStaysInside() {
        RangeSlider slider = new RangeSlider(RuntimeEnvironment.getApplication());
        slider.setRange(0, 10000);
        slider.setSelectionEnd(6000);
        // A start of 5800 against an end of 6000 comes out 5500, 500 below the end; an end of 5600
        // against start 5500 then comes out 6000.
        slider.setSelectionStart(5800);
        assertEquals(5500, slider.getSelectionStart());
        slider.setSelectionEnd(5600);
        assertEquals(6000, slider.getSelectionEnd());
        assertFalse(slider.setSelectionStart(12000));
        slider.setProgress(9000);
        assertEquals(6000, slider.getProgress());
    }
}
