/*
 * Drives the linear, arc and sweep gradient edit tools with onDown, onMove and onUp in canvas
 * coordinates, then checks their handle points and colour stops. stops() makes ColorPoints whose
 * grey colour equals their position f, so colour[0] of a tapped-in stop shows which stops its
 * colour was taken between. The arc tool edits the list and Point objects it is given, so the arc
 * tests read those directly.
 */
package com.dalvetec.infinitestudio.sketchbook.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvetec.infinitestudio.color.ColorPoint;
import com.dalvetec.infinitestudio.geometry.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GradientToolsTest {

    private static List<ColorPoint> stops(float... fs) {
        List<ColorPoint> stops = new ArrayList<>();
        // Red, green and blue all equal f, with alpha 1.
        for (float f : fs) stops.add(new ColorPoint(f, new float[]{f, f, f, 1}));
        return stops;
    }

    @Test
    public void linearGradientEndSnapsTo45DegreesAndMidStopFollowsTheFinger() {
        GradientEditTool tool = new GradientEditTool(new Point(0, 0), new Point(100, 0), stops(0, 0.5f, 1), null);
        tool.onDown(100, 0);
        tool.onMove(60, 62);
        // 45.9 degrees is within the snap of the 45 degree step, and the length stays.
        Point end = tool.getEndPoint();
        assertEquals(end.x, end.y, 1e-3);
        assertEquals(Math.hypot(60, 62), Math.hypot(end.x, end.y), 1e-3);
        tool.onUp();

        tool = new GradientEditTool(new Point(0, 0), new Point(100, 0), stops(0, 0.5f, 1), null);
        // (50, 0) is the 0.5 stop on the line from (0, 0) to (100, 0).
        tool.onDown(50, 0);
        tool.onMove(95, 5);
        // The finger crosses the line at (95, 0), 0.95 of the way along.
        assertEquals(0.95f, tool.getAdjustPoint().f, 1e-4);
    }

    @Test
    public void linearGradientTapsAddStopsInOrderAndTheDraggedOffStopIsRemoved() {
        GradientEditTool tool = new GradientEditTool(new Point(0, 0), new Point(200, 0), stops(0, 0.5f, 1), null);
        // a tap on the line past the end adds nothing
        tool.onDown(250, 0);
        tool.onUp();
        assertEquals(3, tool.getColorPoints().size());
        // the stop tapped in at 0.75 drags as a middle stop, the end stays put
        tool.onDown(150, 0);
        tool.onUp();
        // Pressing there again takes the new stop, not the end handle 50 units away, and a finger
        // at x 60 projects to 60 / 200 = 0.3.
        tool.onDown(150, 0);
        tool.onMove(60, 5);
        assertEquals(0.3f, tool.getAdjustPoint().f, 1e-4);
        assertEquals(200f, tool.getEndPoint().x, 0);
        // dragged past the 0.5 stop and off the line, it is the one removed
        tool.onMove(60, 100);
        tool.onUp();
        List<ColorPoint> left = tool.getColorPoints();
        // Three stops remain with 0.5 still second, so the one removed is the dragged stop, which
        // at 0.3 would otherwise come before 0.5.
        assertEquals(3, left.size());
        assertEquals(0.5f, left.get(1).f, 0);
    }

    @Test
    public void arcHandleDragsAndATappedStopGoesInOrder() {
        List<ColorPoint> colors = stops(0, 0.5f, 1);
        Point start = new Point(0, 0);
        Point arcB = new Point(100, 500);
        GradientArcEditTool tool = new GradientArcEditTool(start, new Point(200, 0),
                new Point(0, 500), arcB, new Point(200, 500), colors);
        tool.onDown(100, 500);
        // The press on the middle arc point and a move of 60 down change the Point object passed
        // in, while the start point stays put.
        tool.onMove(100, 560);
        tool.onUp();
        assertEquals(560f, arcB.y, 0);
        assertEquals(0f, start.y, 0);
        // after a tap adds a stop at 0.75, the end handle still holds the stop at 1
        tool.onDown(150, 0);
        tool.onUp();
        tool.onDown(200, 0);
        assertEquals(1f, tool.getAdjustPoint().f, 0);
        tool.onUp();
        // a tap just outside the end handle, level with the end, adds nothing
        tool.onDown(199.55f, 39.999f);
        tool.onUp();
        // The four stops are the first three and the one added at 0.75.
        assertEquals(4, colors.size());
    }

    @Test
    public void arcGradientStopDraggedPastTheEndIsPinnedAndRemoved() {
        List<ColorPoint> colors = stops(0, 0.5f, 1);
        GradientArcEditTool tool = new GradientArcEditTool(new Point(0, 0), new Point(200, 0),
                new Point(0, 500), new Point(100, 500), new Point(200, 500), colors);
        tool.onDown(100, 0);
        // Starting on the 0.5 stop, the finger at x 150 projects to 150 / 200 = 0.75.
        tool.onMove(150, 10);
        assertEquals(0.75f, tool.getAdjustPoint().f, 1e-4);
        tool.onMove(260, 0);
        assertEquals(1f, tool.getAdjustPoint().f, 0);
        tool.onUp();
        // Releasing a stop held past the end removes it, leaving two.
        assertEquals(2, colors.size());
    }

    @Test
    public void sweepTapOnTheUpperHalfOfTheRingAddsAStopWithinTheSpread() {
        SweepEditTool tool = new SweepEditTool(new Point(0, 0), new Point(100, 0), stops(0, 0.5f, 1), (float) (Math.PI * 2));
        // With the centre at (0, 0) and the end at (100, 0), angles run from the end toward
        // positive y, so (0, −100) is three quarters of the turn, f 0.75, and its colour falls
        // half way between the 0.5 and 1 stops.
        tool.onDown(0, -100);
        tool.onUp();
        assertEquals(0.75f, tool.getAdjustPoint().f, 1e-4);
        assertEquals(0.75f, tool.getAdjustPoint().color[0], 1e-4);
    }

    @Test
    public void sweepTapOutsideTheStopsTakesAColourBetweenTheLastAndTheFirst() {
        // stops at 0.2 and 0.6; a tap at 0.1 lies 0.5 / 0.6, one at 0.8 lies 0.2 / 0.6, of the way round from 0.6 to 0.2
        float[][] taps = {{0.1f, 0.6f - 0.4f * 5 / 6}, {0.8f, 0.6f - 0.4f / 3}};
        for (float[] tap : taps) {
            SweepEditTool tool = new SweepEditTool(new Point(0, 0), new Point(100, 0), stops(0.2f, 0.6f), (float) (Math.PI * 2));
            // The tap lands on the ring at fraction tap[0] of a full turn.
            tool.onDown((float) (100 * Math.cos(2 * Math.PI * tap[0])), (float) (100 * Math.sin(2 * Math.PI * tap[0])));
            tool.onUp();
            assertEquals(tap[1], tool.getAdjustPoint().color[0], 1e-4);
        }
    }

    @Test
    public void sweepStopsAddedByTapsStayInOrderAndWrapAcrossTheWholeTurn() {
        List<ColorPoint> colors = stops(0, 0.5f);
        SweepEditTool tool = new SweepEditTool(new Point(0, 0), new Point(100, 0), colors, (float) (Math.PI * 2));
        // (0, 100) is a quarter turn and adds a stop at 0.25, between 0 and 0.5.
        tool.onDown(0, 100);
        tool.onUp();
        tool.onDown(0, -100);
        tool.onUp();
        // the stop at 0.75 lies halfway round from 0.5 to 0, not between the 0.25 stop and 0
        assertEquals(0.25f, tool.getAdjustPoint().color[0], 1e-4);
        for (int i = 1; i < colors.size(); i++) assertTrue(colors.get(i - 1).f < colors.get(i).f);

        // at a spread of π, three quarters round the ring is f 1.5, 1 of the 1.5 from 0.5 round to 0
        tool = new SweepEditTool(new Point(0, 0), new Point(100, 0), stops(0, 0.5f), (float) Math.PI);
        tool.onDown(0, -100);
        tool.onUp();
        // 0.5 − 0.5 × 1 / 1.5 = 1/6, written as 0.5f / 3.
        assertEquals(0.5f / 3, tool.getAdjustPoint().color[0], 1e-4);
    }

    @Test
    public void sweepStopFollowsTheFingerBelowTheLineAndAnInsideDragMovesTheCircle() {
        // at a spread of π, a stop dragged to a quarter turn below the line sits at f 1.5
        SweepEditTool tool = new SweepEditTool(new Point(0, 0), new Point(100, 0), stops(0, 0.5f, 1), (float) Math.PI);
        // At a spread of π, the quarter turn at (0, 100) is the 0.5 stop.
        tool.onDown(0, 100);
        tool.onMove(0, -100);
        assertEquals(1.5f, tool.getAdjustPoint().f, 1e-4);

        tool = new SweepEditTool(new Point(0, 0), new Point(100, 0), stops(0, 0.5f, 1), (float) (Math.PI * 2));
        // (10, 10) is inside the ring and on no stop, so a drag of 50 along x moves start and end
        // together.
        tool.onDown(10, 10);
        tool.onMove(60, 10);
        assertEquals(50f, tool.getStartPoint().x, 0);
        assertEquals(150f, tool.getEndPoint().x, 0);
    }
}
