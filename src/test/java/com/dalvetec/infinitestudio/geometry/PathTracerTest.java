/*
 * Robolectric tests, run with native graphics so path bounds and PathMeasure lengths are really
 * computed, that check PathTracer keeps its list of recorded parts in step with the Android path
 * it draws. The helper curves() builds one closed line, quad and cubic subpath that several tests
 * share, and bounds() compares two shapes by the bounds Android computes for them. Paths go
 * through app storage, a text stream and a binary stream and must come back equal. Other tests
 * check the EPS and SVG output, cutting, reversing, self-intersections, handle lists, node
 * conversion and translation. The EPS test changes the static Camera.h and sets it back after its
 * assertion.
 */
package com.dalvetec.infinitestudio.geometry;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathTracerTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the stream tests can
     * reuse the same file names.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A closed subpath of line, quad and cubic. */
    private static PathTracer curves() {
        PathTracer path = new PathTracer();
        path.moveTo(10, 20);
        path.lineTo(30, 20);
        // The quad's control is (40,30) and its end is (30,40); the cubic then runs back to
        // (10,40).
        path.quadTo(40, 30, 30, 40);
        path.cubicTo(20, 50, 10, 50, 10, 40);
        // close() adds a fifth part at index 4; savedPathLoadsBack expects to read it back as
        // CLOSE.
        path.close();
        return path;
    }

    private static RectF bounds(Path path) {
        RectF bounds = new RectF();
        // These bounds come from the Android path that is drawn, not from PathTracer's own part
        // list, so they also check that the drawn path was rebuilt.
        path.computeBounds(bounds, true);
        return bounds;
    }

    @Test
    public void savedPathLoadsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // FileManager is set up with the test application before save and load, which take only
        // the context and a name.
        FileManager.init(context, "Painter");
        PathTracer path = curves();
        path.addArc(new RectF(0, 0, 20, 10), 0, 90);
        path.addOval(new RectF(50, 50, 70, 60), Path.Direction.CW);
        path.addRect(new RectF(80, 0, 90, 5), Path.Direction.CCW);
        path.addRoundRect(new RectF(0, 60, 30, 80), 4, 2, Path.Direction.CW);

        // The file is saved as "shape" but loaded as "shape.path", so save adds the extension
        // itself.
        PathTracer.save(context, path, "shape");
        PathTracer loaded = new PathTracer();
        PathTracer.load(context, loaded, "shape.path");

        // The string form lists every recorded part, so this checks the part list; the bounds
        // check the path rebuilt from it.
        assertEquals(path.toString(), loaded.toString());
        assertEquals(bounds(path), bounds(loaded));
        // The closed subpath comes back closed, and the rect is recorded once.
        assertEquals(PathTracer.PathObject.CLOSE, loaded.parts.get(0).get(4).type);
        // One part list for each shape added: the curves subpath, the arc, the oval, the rect and
        // the round rect make 5.
        assertEquals(5, loaded.parts.size());
    }

    @Test
    public void textAndBinaryFormsReadBack() throws Exception {
        PathTracer path = curves();
        File text = tmp.newFile("path.txt");
        try (FileWriter writer = new FileWriter(text)) {
            // The text form begins with a "PATH" header line. The test reads that line off before
            // giving the rest of the reader to the two-argument constructor.
            path.save(writer);
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(text))) {
            assertEquals("PATH", reader.readLine());
            assertEquals(path.toString(), new PathTracer(null, reader).toString());
        }

        File binary = tmp.newFile("path.bin");
        try (FileOutputStream out = new FileOutputStream(binary)) {
            path.save(out);
        }
        PathTracer loaded = new PathTracer();
        try (FileInputStream in = new FileInputStream(binary)) {
            loaded.load(in, ByteBuffer.allocate(4));
        }
        assertEquals(path.toString(), loaded.toString());
        assertEquals(bounds(path), bounds(loaded));
    }

    @Test
    public void epsFlipsYIntoPageSpace() throws Exception {
        // Camera.h is static and shared by all tests, so the old value is kept to be restored.
        int height = Camera.h;
        // With a height of 100, each y is written as 100 - y. For example, (10,20) becomes (10,80)
        // and the quad end (30,40) becomes (30,60).
        Camera.h = 100;
        File eps = tmp.newFile("path.eps");
        try (FileWriter writer = new FileWriter(eps)) {
            curves().toEPS(writer);
        }
        // The expected text is built with the platform line separator, which is the one the writer
        // puts out.
        String n = System.getProperty("line.separator");
        // A quad is written as a PostScript curveto: its first control is the quad's control
        // (40,70), and its second control sits on the end point (30,60).
        assertEquals("newpath" + n
                + "10.0 80.0 moveto" + n
                + "30.0 80.0 lineto" + n
                + "40.0 70.0 30.0 60.0 30.0 60.0 curveto" + n
                + "20.0 50.0 10.0 50.0 10.0 60.0 curveto" + n
                + "closepath" + n, new String(Files.readAllBytes(eps.toPath()), "UTF-8"));
        Camera.h = height;
    }

    @Test
    public void cutUpSplitsSegmentsAndKeepsTheirEnds() {
        PathTracer path = new PathTracer();
        path.moveTo(0, 0);
        path.lineTo(25, 0);
        path.quadTo(35, 0, 35, 10);
        // No piece may be longer than 10, so the 25-long line is cut into 3 equal lines of 25/3 ≈
        // 8.333 each.
        PathTracer cut = path.cutUp(10);
        List<PathTracer.PathObject> objects = cut.parts.get(0);
        // 25 long with pieces of at most 10: cuts at 1/3 and 2/3, three lines.
        assertEquals(PathTracer.PathObject.LINE_TO, objects.get(1).type);
        // Index 0 is the move. Indices 1 to 3 are the three lines, and 4 and 5 are the quad
        // halves.
        assertEquals(8.333f, objects.get(1).getData()[0], 1e-3);
        assertEquals(25f, objects.get(3).getData()[0], 1e-4);
        // The quad (about 16 long) goes in two halves that meet on the curve.
        assertEquals(6, objects.size());
        float[] last = objects.get(5).getData();
        // Quad data holds the control and then the end, so indices 2 and 3 are the end of the
        // second half, which must be the original end (35,10).
        assertEquals(35f, last[2], 1e-4);
        assertEquals(10f, last[3], 1e-4);
        // Cutting must not change how far the drawn shape reaches.
        assertEquals(bounds(path), bounds(cut));
    }

    @Test
    public void crossingOutlineReportsItsSelfIntersection() {
        PathTracer bowTie = new PathTracer();
        bowTie.moveTo(0, 0);
        bowTie.lineTo(10, 10);
        bowTie.lineTo(10, 0);
        bowTie.lineTo(0, 10);
        // The two crossing diagonals, (0,0)-(10,10) and (10,0)-(0,10), meet at (5,5). Neighbouring
        // segments that share an end are not counted, so exactly one crossing is reported.
        List<Point> crossings = bowTie.getSelfIntersections();
        assertEquals(1, crossings.size());
        assertEquals(5f, crossings.get(0).x, 1e-4);
        assertEquals(5f, crossings.get(0).y, 1e-4);
    }

    @Test
    public void svgWritesArcAndRoundRect() throws Exception {
        PathTracer path = new PathTracer();
        path.addArc(new RectF(0, 0, 20, 10), 0, 90);
        path.addRoundRect(new RectF(0, 60, 30, 80), 4, 2, Path.Direction.CW);
        StringWriter out = new StringWriter();
        try (BufferedWriter writer = new BufferedWriter(out)) {
            // Each recorded shape is written as its own path element ending in a newline. The
            // round rect's corners become elliptical arcs with radii 4 and 2, starting from
            // (4,60).
            path.toSVG(null, writer);
        }
        // The arc goes in two halves from (20,5) at 0 degrees to (10,10) at 90, turning clockwise.
        String half = " A10.0,5.0 0 0,1 ";
        // The midpoint at 45° on the ellipse centred at (10,5) with radii 10 and 5 is (10+10·√0.5,
        // 5+5·√0.5) ≈ (17.07, 8.54). It is written with float precision.
        assertEquals("<path d=\"M20.0,5.0" + half + (float) (10 + 10 * Math.sqrt(0.5)) + ","
                + (float) (5 + 5 * Math.sqrt(0.5)) + half + "10.0,10.0\"/>\n"
                + "<path d=\"M4.0,60.0 L26.0,60.0 A4.0,2.0 0 0,1 30.0,62.0 L30.0,78.0 A4.0,2.0 0 0,1 26.0,80.0"
                + " L4.0,80.0 A4.0,2.0 0 0,1 0.0,78.0 L0.0,62.0 A4.0,2.0 0 0,1 4.0,60.0Z\"/>\n", out.toString());
    }

    @Test
    public void handlesOfLinesQuadsAndCubics() {
        PathTracer path = curves();
        // move, line, quad (control, end), cubic (two controls, end), close
        assertEquals(8, path.getPoints());
        List<PathTracer.PathObject> objects = path.parts.get(0);
        // Index 3 is the second point of the quad, which is its end.
        Point quadEnd = path.getPoint(objects, 3);
        assertEquals(30f, quadEnd.x, 0);
        assertEquals(40f, quadEnd.y, 0);
        Point cubicControl = path.getPoint(objects, 4);
        assertEquals(20f, cubicControl.x, 0);
        assertEquals(50f, cubicControl.y, 0);
        Point cubicEnd = path.getPoint(objects, 6);
        assertEquals(10f, cubicEnd.x, 0);
        assertEquals(40f, cubicEnd.y, 0);
        // Index 7 is the close, which gives y 20, the y of the subpath's start (10,20).
        assertEquals(20f, path.getPoint(objects, 7).y, 0);

        // The line from (10,20) to (30,20) comes as a curve with its handles on its two ends.
        List<Point> editable = path.getEditablePoints();
        assertEquals(10, editable.size());
        // Index 0 of the editable list is the move point. Indices 1 to 3 are the line's two
        // handles and then its end.
        assertEquals(10f, editable.get(1).x, 0);
        assertEquals(30f, editable.get(2).x, 0);
        assertEquals(30f, editable.get(3).x, 0);
        assertEquals(20f, editable.get(3).y, 0);
    }

    @Test
    public void reverseKeepsTheControlsOfQuadsAndCubics() {
        PathTracer path = new PathTracer();
        path.moveTo(0, 0);
        path.quadTo(10, 0, 10, 10);
        path.reverse();
        // The quad from (0,0) to (10,10) turns into a move to (10,10) and a quad to (0,0). Its
        // control (10,0) is unchanged.
        assertEquals("@1:10.0:10.0@3:10.0:0.0:0.0:0.0", path.toString());

        path = new PathTracer();
        path.moveTo(0, 0);
        path.quadTo(10, 0, 10, 10);
        path.cubicTo(10, 20, 0, 20, 0, 30);
        path.reverse();
        // The cubic comes first, running back from (0,30). Its two controls swap order, so (0,20)
        // now comes before (10,20).
        assertEquals("@1:0.0:30.0@4:0.0:20.0:10.0:20.0:10.0:10.0@3:10.0:0.0:0.0:0.0", path.toString());
    }

    @Test
    public void curvesAfterResetOrRewindAreRecorded() {
        PathTracer path = new PathTracer();
        path.moveTo(5, 5);
        path.reset();
        // A quad drawn after reset with no move of its own still starts a new part list that
        // begins with a MOVE_TO.
        path.quadTo(1, 2, 3, 4);
        List<PathTracer.PathObject> last = path.parts.get(path.parts.size() - 1);
        assertEquals(PathTracer.PathObject.MOVE_TO, last.get(0).type);
        // Quad data is control x, control y, end x, end y, so index 3 is the end y of 4.
        assertEquals(4f, last.get(1).getData()[3], 0);
        path.rewind();
        path.cubicTo(1, 2, 3, 4, 5, 6);
        last = path.parts.get(path.parts.size() - 1);
        assertEquals(PathTracer.PathObject.MOVE_TO, last.get(0).type);
        // In the cubic's six values, index 5 is the end y of 6.
        assertEquals(6f, last.get(1).getData()[5], 0);
    }

    @Test
    public void convertingANodeToCurveRebuildsTheDrawnPath() {
        PathTracer path = new PathTracer();
        path.moveTo(0, 0);
        path.quadTo(10, 0, 10, 10);
        path.lineTo(30, 10);
        // The node at (10,10) joins the quad to the line after it.
        path.convertToCurve(new Point(10, 10));
        // The line after the node becomes a quad whose control is halfway from the node's
        // control to the line's end.
        PathTracer expected = new PathTracer();
        expected.moveTo(0, 0);
        expected.quadTo(10, 0, 10, 10);
        // The control (20,5) is the midpoint of the quad's control (10,0) and the line's end
        // (30,10): ((10+30)/2, (0+10)/2).
        expected.quadTo(20, 5, 30, 10);
        // Comparing lengths checks the rebuilt Android path, which the part list alone would not
        // show.
        assertEquals(new PathMeasure(expected, false).getLength(),
                new PathMeasure(path, false).getLength(), 1e-3);
    }

    @Test
    public void convertingTheEndOfALastCubicToCurveKeepsTheCubic() {
        PathTracer path = new PathTracer();
        path.moveTo(0, 0);
        path.cubicTo(0, 10, 10, 10, 10, 0);
        // No segment follows the last point, so the move and the cubic stay as the only 2 parts.
        path.convertToCurve(new Point(10, 0));
        assertEquals(2, path.parts.get(0).size());
        assertEquals(PathTracer.PathObject.CUBIC_TO, path.parts.get(0).get(1).type);
    }

    @Test
    public void flattenedCurvesReachTheirEndPoints() {
        // y = 18 crosses both curves close to their common end (20, 20).
        PathTracer across = new PathTracer();
        across.moveTo(15, 18);
        across.lineTo(25, 18);
        PathTracer quad = new PathTracer();
        quad.moveTo(0, 0);
        quad.quadTo(20, 0, 20, 20);
        PathTracer cubic = new PathTracer();
        cubic.moveTo(0, 0);
        cubic.cubicTo(10, 0, 20, 0, 20, 20);
        // On the quad, y = 20t² reaches 18 at t ≈ 0.949, where x ≈ 19.96. If the flattened curve
        // stopped short of its end, this crossing would be missed.
        assertEquals(1, PathTracer.getIntersections(quad, across).size());
        assertEquals(1, PathTracer.getIntersections(cubic, across).size());
    }

    @Test
    public void translatingARoundRectMovesItButKeepsItsRadii() {
        PathTracer path = new PathTracer();
        path.addRoundRect(new RectF(0, 0, 30, 20), 4, 2, Path.Direction.CW);
        path.translate(100, 50);
        // Indices 0 and 1 hold the rect's top-left corner, which moves from (0,0) to (100,50).
        // Indices 4 and 11 hold the radii 4 and 2 that were given, which must stay the same.
        float[] data = path.parts.get(0).get(0).getData();
        assertEquals(100f, data[0], 0);
        assertEquals(50f, data[1], 0);
        assertEquals(4f, data[4], 0);
        assertEquals(2f, data[11], 0);
    }
}
