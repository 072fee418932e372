package com.dalvetec.infinitestudio.geometry;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import com.dalvetec.infinitestudio.utils.UsefulMethods;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PathTracer extends Path implements Comparable<PathTracer> {

    private boolean start = true;
    public List<List<PathObject>> parts = Collections.synchronizedList(new ArrayList<List<PathObject>>());

    public abstract class PathObject {
        public static final int ARC = 5;
        public static final int CLOSE = 0;
        public static final int CUBIC_TO = 4;
        public static final int LINE_TO = 2;
        public static final int MOVE_TO = 1;
        public static final int OVAL = 6;
        public static final int QUAD_TO = 3;
        public static final int RECT = 7;
        public static final int ROUND_RECT = 8;
        public int type;
        protected float quality = 4f;

        public abstract void addToPath(Path path);

        public abstract PathObject copy();

        public abstract float[] getData();

        public ArrayList<Line> getLineSegments(Point start, Point end) {
            return null;
        }

        public List<Point> getPoints() {
            return null;
        }

        public void save(FileOutputStream stream) throws IOException {
        }

        public void save(FileWriter writer) throws IOException {
        }

        public void toEPS(FileWriter writer) throws IOException {
        }

        public abstract String toSVG();

        public abstract void transform(Matrix matrix);
    }

    /**
     * Operation codes map to the location pairs passed to testBooleanOp, where -1 means inside the
     * other path and 1 outside (testBool draws -1 as "in"). 0 keeps the parts of each path inside
     * the other. 1 keeps the parts outside both. 2 keeps A outside B plus B inside A. 3 joins both
     * one-sided cuts into one path. Any other code returns null.
     */
    public static PathTracer booleanOp(PathTracer a, PathTracer b, int operation) {
        PathTracer result = null;
        // testBooleanOp mutates its arguments (it adds close lines and cuts at intersections), so
        // it works on copies and leaves the callers' a and b untouched.
        PathTracer A = new PathTracer();
        PathTracer B = new PathTracer();
        A.set(a);
        B.set(b);
        switch (operation) {
            case 0:
                result = testBooleanOp(A, B, -1, -1);
                result.close();
                break;
            case 1:
                result = testBooleanOp(A, B, 1, 1);
                result.close();
                break;
            case 2:
                result = testBooleanOp(A, B, 1, -1);
                result.close();
                break;
            case 3:
                PathTracer outer1 = testBooleanOp(A, B, 1, -1);
                // The first call already closed and cut A and B. They are reset from the originals
                // so the second pass starts from the same geometry.
                A.set(a);
                B.set(b);
                PathTracer outer2 = testBooleanOp(A, B, -1, 1);
                result = new PathTracer();
                outer1.close();
                outer2.close();
                result.set(outer1);
                result.addPath(outer2);
                break;
        }
        return result;
    }

    // Keeps the segments of each path whose location matches the requested one and chains them by nearest endpoints.
    public static PathTracer testBooleanOp(PathTracer A, PathTracer B, int locationA, int locationB) {
        A.addCloseLine();
        B.addCloseLine();
        cutPathsAtIntersections(A, B);
        List<PathSegment> segmentsA = A.getPathSegments();
        List<PathSegment> segmentsB = B.getPathSegments();
        labelPathSegments(A, B, segmentsA, segmentsB);

        List<PathSegment> filteredA = new ArrayList<PathSegment>();
        for (PathSegment s : segmentsA) if (s.location == locationA) filteredA.add(s);
        List<PathSegment> filteredB = new ArrayList<PathSegment>();
        for (PathSegment s : segmentsB) if (s.location == locationB) filteredB.add(s);

        if (filteredA.isEmpty() && filteredB.isEmpty()) {
            return new PathTracer();
        } else if (filteredA.isEmpty() && !filteredB.isEmpty()) {
            return createPathFromSegments(filteredB);
        } else if (filteredB.isEmpty() && !filteredA.isEmpty()) {
            return createPathFromSegments(filteredA);
        } else {
            PathSegment start = filteredA.get(0);
            filteredA.remove(0);
            List<PathSegment> chain = new ArrayList<PathSegment>();
            while (!filteredA.isEmpty() || !filteredB.isEmpty()) {
                Point end = start.getEnd();
                PathSegment closest = null;
                float smallestDist = 0f;
                boolean reverse = false;
                List<PathSegment> foundList = filteredA;
                for (PathSegment s : filteredA) {
                    Point s1 = s.getStart();
                    Point s2 = s.getEnd();
                    float dist1 = UsefulMethods.dist(end.x, end.y, s1.x, s1.y);
                    float dist2 = UsefulMethods.dist(end.x, end.y, s2.x, s2.y);
                    // The first candidate is always taken so that closest is non-null whenever
                    // either list is non-empty. After that, a segment wins if either of its ends
                    // is nearer than the best so far.
                    if (closest == null || dist1 < smallestDist || dist2 < smallestDist) {
                        closest = s;
                        smallestDist = Math.min(dist1, dist2);
                        // When the segment's end is nearer than its start, it is flipped so its
                        // start meets the current chain end.
                        reverse = dist2 < dist1;
                        foundList = filteredA;
                    }
                }
                for (PathSegment s : filteredB) {
                    Point s1 = s.getStart();
                    Point s2 = s.getEnd();
                    float dist1 = UsefulMethods.dist(end.x, end.y, s1.x, s1.y);
                    float dist2 = UsefulMethods.dist(end.x, end.y, s2.x, s2.y);
                    if (closest == null || dist1 < smallestDist || dist2 < smallestDist) {
                        closest = s;
                        smallestDist = Math.min(dist1, dist2);
                        reverse = dist2 < dist1;
                        foundList = filteredB;
                    }
                }
                if (closest != null) {
                    // Removal must happen before the flip, because the list holds the unflipped
                    // segment.
                    foundList.remove(closest);
                    if (reverse) closest = closest.flip();
                    chain.add(closest);
                    start = closest;
                }
            }
            return createPathFromSegments(chain);
        }
    }

    // Closes the outline with an explicit segment from the end point back to the start point.
    private void addCloseLine() {
        Point startPoint = getStartPoint();
        Point endPoint = getEndPoint(false);
        List<PathSegment> segments = getPathSegments();
        // Location 0 is neither inside (-1) nor outside (1) until labelPathSegments assigns it.
        segments.add(new PathSegment(new Line(endPoint, startPoint), 0));
        set(createPathFromSegments(segments));
        close();
    }

    public static void testBool(Canvas canvas, PathTracer a, PathTracer b) {
        Paint inPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        inPaint.setStyle(Paint.Style.STROKE);
        inPaint.setStrokeWidth(4f);
        inPaint.setColor(Color.GREEN);

        Paint outPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outPaint.set(inPaint);
        outPaint.setColor(Color.RED);

        cutPathsAtIntersections(a, b);
        List<PathSegment> segmentsA = a.getPathSegments();
        List<PathSegment> segmentsB = b.getPathSegments();
        labelPathSegments(a, b, segmentsA, segmentsB);
        for (PathSegment s : segmentsA) {
            canvas.drawPath(s.getPath(), s.location == -1 ? inPaint : outPaint);
        }
        for (PathSegment s : segmentsB) {
            canvas.drawPath(s.getPath(), s.location == -1 ? inPaint : outPaint);
        }
    }

    private static PathTracer createPathFromSegments(List<PathSegmentChain> chainsAA, List<PathSegmentChain> chainsAD, List<PathSegmentChain> chainsCB, List<PathSegmentChain> chainsCC) {
        new PathTracer();
        return null;
    }

    /**
     * Format: a 4-byte big-endian part count (the ByteBuffer default order). Then, for each part,
     * a 4-byte object count followed by each object's own save output. load reads the same layout
     * back.
     */
    public synchronized void save(FileOutputStream stream) throws IOException {
        // Holds the list lock for the whole write, so the part and object counts match what is
        // written.
        synchronized (parts) {
            stream.write(ByteBuffer.allocate(4).putInt(parts.size()).array());
            for (List<PathObject> part : parts) {
                stream.write(ByteBuffer.allocate(4).putInt(part.size()).array());
                for (PathObject pathTracer : part) {
                    pathTracer.save(stream);
                }
            }
        }
    }

    /**
     * The buffer must have at least 4 bytes of room and sit at position 0. It is rewound after
     * every int, so it is left at position 0 for the next read.
     */
    public synchronized void load(InputStream stream, ByteBuffer buffer) throws IOException {
        // Replaces the existing parts. On early end of stream the parts read so far stay and
        // reconstruct is not called.
        parts = new ArrayList<List<PathObject>>();
        int input = stream.read();
        buffer.put((byte) input);
        // Only the first byte of each int is checked for end of stream. The other three are cast
        // from read() as they come.
        if (input == -1) return;
        for (int i = 1; i < 4; i++) buffer.put((byte) stream.read());
        buffer.rewind();
        int listSize = buffer.getInt();
        buffer.rewind();
        for (int i = 0; i < listSize; i++) {
            List<PathObject> part = new ArrayList<PathObject>();
            input = stream.read();
            buffer.put((byte) input);
            if (input == -1) return;
            for (int i2 = 1; i2 < 4; i2++) buffer.put((byte) stream.read());
            buffer.rewind();
            int objectCount = buffer.getInt();
            buffer.rewind();
            for (int j = 0; j < objectCount; j++) {
                load(stream, buffer, part);
            }

            parts.add(part);
        }
        reconstruct();
    }

    /**
     * Reads one object: a 4-byte type id followed by a fixed number of points for that id. CLOSE
     * and unknown ids read no points. Unknown ids add nothing to the part.
     */
    public void load(InputStream stream, ByteBuffer buffer, List<PathObject> part) throws IOException {
        int pointSize;
        int input;
        input = stream.read();
        buffer.put((byte) input);
        if (input == -1) return;
        for (int i = 1; i < 4; i++) buffer.put((byte) stream.read());
        buffer.rewind();
        int id = buffer.getInt();
        buffer.rewind();
        switch (id) {
            case PathObject.CLOSE:
                pointSize = 0;
                break;
            case PathObject.MOVE_TO:
            case PathObject.LINE_TO:
                pointSize = 1;
                break;
            case PathObject.QUAD_TO:
                pointSize = 2;
                break;
            case PathObject.CUBIC_TO:
                pointSize = 3;
                break;
            default:
                pointSize = 0;
                break;
        }
        Point[] points = new Point[pointSize];
        for (int i = 0; i < pointSize; i++) {
            Point point = new Point(0, 0);
            point.load(stream, buffer);
            points[i] = point;
        }
        switch (id) {
            case PathObject.CUBIC_TO:
                part.add(new CubicTo(points[0].x, points[0].y, points[1].x, points[1].y, points[2].x, points[2].y));
                break;
            case PathObject.QUAD_TO:
                part.add(new QuadTo(points[0].x, points[0].y, points[1].x, points[1].y));
                break;
            case PathObject.LINE_TO:
                part.add(new LineTo(points[0].x, points[0].y));
                break;
            case PathObject.MOVE_TO:
                part.add(new MoveTo(points[0].x, points[0].y));
                break;
            case PathObject.CLOSE:
                part.add(new Close());
                break;
        }
    }

    /**
     * Returns a new path in which every line, quadratic and cubic is split into pieces no longer
     * than about maxLength. This path is left unchanged.
     */
    public PathTracer cutUp(float maxLength) {
        PathTracer tracer = new PathTracer();
        Point last = null;
        synchronized (parts) {
            for (List<PathObject> part : parts) {
                for (PathObject object : part) {
                    List<Point> points = object.getPoints();
                    if (points != null) {
                        switch (object.type) {
                            case PathObject.CLOSE:
                                tracer.close();
                                last = null;
                                break;
                            case PathObject.MOVE_TO:
                                Point start = points.get(0);
                                tracer.moveTo(start.x, start.y);
                                last = start;
                                break;
                            case PathObject.LINE_TO:
                                Point end = points.get(0);
                                // A drawing segment with no preceding move starts from the origin,
                                // matching where a Path begins.
                                if (last == null) last = new Point(0, 0);
                                Line l = new Line(last, end);
                                // sub is the number of inner cut points: floor(length /
                                // maxLength). Example: length 25 with maxLength 10 gives sub 2,
                                // cuts at 1/3 and 2/3, and three pieces of about 8.3 each. A
                                // length below maxLength gives 0 and the segment is copied whole.
                                int sub = (int) (l.getLength() / maxLength);
                                if (sub == 0) {
                                    tracer.lineTo(end.x, end.y);
                                } else {
                                    List<Float> percents = new ArrayList<Float>();
                                    for (int j = 0; j < sub; j++)
                                        percents.add((float) (j + 1) / (float) (sub + 1));
                                    float[] p = new float[percents.size()];
                                    for (int j = 0; j < p.length; j++) p[j] = percents.get(j);
                                    for (Line l2 : l.cut(p)) {
                                        tracer.lineTo(l2.x2, l2.y2);
                                    }
                                }
                                last = end;
                                break;
                            case PathObject.QUAD_TO:
                                Point c = points.get(0);
                                Point end2 = points.get(1);
                                if (last == null) last = new Point(0, 0);
                                QuadraticBezier q = new QuadraticBezier(last.x, last.y, c.x, c.y, end2.x, end2.y);
                                // The split uses the curve length from getLength, and the cuts are
                                // at equal fractions of the curve parameter.
                                int sub2 = (int) (q.getLength() / maxLength);
                                if (sub2 == 0) {
                                    tracer.quadTo(c.x, c.y, end2.x, end2.y);
                                } else {
                                    List<Float> percents = new ArrayList<Float>();
                                    for (int j = 0; j < sub2; j++)
                                        percents.add((float) (j + 1) / (float) (sub2 + 1));
                                    float[] p = new float[percents.size()];
                                    for (int j = 0; j < p.length; j++) p[j] = percents.get(j);
                                    for (QuadraticBezier q2 : q.cut(p)) {
                                        tracer.quadTo(q2.x2, q2.y2, q2.x3, q2.y3);
                                    }
                                }
                                last = end2;
                                break;
                            case PathObject.CUBIC_TO:
                                Point c1 = points.get(0);
                                Point c2 = points.get(1);
                                Point end3 = points.get(2);
                                if (last == null) last = new Point(0, 0);
                                CubicBezier c3 = new CubicBezier(last.x, last.y, c1.x, c1.y, c2.x, c2.y, end3.x, end3.y);
                                int sub3 = (int) (c3.getLength() / maxLength);
                                if (sub3 == 0) {
                                    tracer.cubicTo(c1.x, c1.y, c2.x, c2.y, end3.x, end3.y);
                                } else {
                                    List<Float> percents = new ArrayList<Float>();
                                    for (int j = 0; j < sub3; j++)
                                        percents.add((float) (j + 1) / (float) (sub3 + 1));
                                    float[] p = new float[percents.size()];
                                    for (int j = 0; j < p.length; j++) p[j] = percents.get(j);
                                    for (CubicBezier q2 : c3.cut(p)) {
                                        tracer.cubicTo(q2.x2, q2.y2, q2.x3, q2.y3, q2.x4, q2.y4);
                                    }
                                }
                                last = end3;
                                break;
                        }
                    }
                }
            }
        }
        return tracer;
    }

    /**
     * Moves the end point of each curve that is followed by another curve to the midpoint between
     * the two adjacent control points. This makes the tangent continuous at the joint. Example:
     * previous control (0,0) and next control (10,0) put the shared end at (5,0).
     */
    public void smooth() {
        synchronized (parts) {
            for (List<PathObject> part : parts) {
                PathObject last = null;
                // Points are changed in place through the lists returned by getPoints, so this
                // only takes effect if those lists hold the objects' own points.
                for (PathObject object : part) {
                    List<Point> points = object.getPoints();
                    if (points != null) {
                        Point end, c1, c2;
                        switch (object.type) {
                            // Moves and lines set no neighbour, but last is still updated below. A
                            // curve after a line therefore leaves the line's end alone.
                            case PathObject.MOVE_TO:
                                end = points.get(0);
                                break;
                            case PathObject.LINE_TO:
                                end = points.get(0);
                                break;
                            case PathObject.QUAD_TO:
                                end = points.get(1);
                                c2 = points.get(0);
                                if (last != null) {
                                    if (last.type == PathObject.QUAD_TO) {
                                        List<Point> points2 = last.getPoints();
                                        if (points2 != null) {
                                            c1 = points2.get(0);
                                            Point c3 = points2.get(1);
                                            Line l = new Line(c1, c2);
                                            Point c4 = l.getCenter();
                                            c3.x = c4.x;
                                            c3.y = c4.y;
                                        }
                                    } else if (last.type == PathObject.CUBIC_TO) {
                                        List<Point> points2 = last.getPoints();
                                        if (points2 != null) {
                                            c1 = points2.get(0);
                                            Point c5 = points2.get(1);
                                            Point c3 = points2.get(2);
                                            Line l = new Line(c5, c2);
                                            Point c4 = l.getCenter();
                                            c3.x = c4.x;
                                            c3.y = c4.y;
                                        }
                                    }
                                }
                                break;
                            case PathObject.CUBIC_TO:
                                c1 = points.get(0);
                                c2 = points.get(1);
                                end = points.get(2);
                                if (last != null) {
                                    if (last.type == PathObject.QUAD_TO) {
                                        List<Point> points2 = last.getPoints();
                                        if (points2 != null) {
                                            Point c5 = points2.get(0);
                                            Point c3 = points2.get(1);
                                            Line l = new Line(c5, c1);
                                            Point c4 = l.getCenter();
                                            c3.x = c4.x;
                                            c3.y = c4.y;
                                        }
                                    } else if (last.type == PathObject.CUBIC_TO) {
                                        List<Point> points2 = last.getPoints();
                                        if (points2 != null) {
                                            Point c5 = points2.get(0);
                                            Point c6 = points2.get(1);
                                            Point c3 = points2.get(2);
                                            Line l = new Line(c6, c1);
                                            Point c4 = l.getCenter();
                                            c3.x = c4.x;
                                            c3.y = c4.y;
                                        }
                                    }
                                }
                                break;
                        }
                    }
                    // last tracks the previous object in the same part only. It is reset for each
                    // part, so joints across parts are never adjusted.
                    last = object;
                }
            }
        }
    }

    /**
     * Builds a new path that copies each segment. Before a segment whose point is found by
     * getPointIndex, it looks at the two preceding moveable points.
     */
    public PathTracer replaceCornersWithCurves() {
        PathTracer tracer = new PathTracer();
        synchronized (parts) {
            for (List<PathObject> part : parts) {
                Point last = new Point(0, 0);
                for (PathObject object : part) {
                    List<Point> points = object.getPoints();
                    if (points != null) {
                        switch (object.type) {
                            case PathObject.CLOSE:
                                tracer.close();
                                break;
                            case PathObject.MOVE_TO:
                                Point start = points.get(0);
                                tracer.moveTo(start.x, start.y);
                                last = start;
                                break;
                            case PathObject.LINE_TO:
                                Point end = points.get(0);
                                int index = getPointIndex(end);
                                if (index > -1) {
                                    // Index -2 and -1 may fall outside the range. The check below
                                    // skips the corner when either lookup returns null.
                                    Point corner1 = getMoveablePoint(index - 2);
                                    Point corner2 = getMoveablePoint(index - 1);
                                    Line l = null;
                                    if (corner1 != null && corner2 != null) {
                                        l = new Line(corner1, end);
                                    }
                                    if (l != null) {
                                        float dist = Line.distanceFromLine(l, corner2);
                                        // A bend of more than 2 units from the straight line
                                        // between its neighbours counts as a corner. Two
                                        // zero-length quads are inserted at the corner point
                                        // before the segment is drawn.
                                        if (dist > 2f) {
                                            tracer.quadTo(corner2.x, corner2.y, corner2.x, corner2.y);
                                            tracer.quadTo(corner2.x, corner2.y, corner2.x, corner2.y);
                                        }
                                    }
                                }
                                tracer.lineTo(end.x, end.y);
                                last = end;
                                break;
                            case PathObject.QUAD_TO:
                                Point c = points.get(0);
                                end = points.get(1);
                                // For curves the first control point is looked up, not the end
                                // point, and the straight-line test runs from corner1 to that
                                // control point.
                                index = getPointIndex(c);
                                if (index > -1) {
                                    Point corner1 = getMoveablePoint(index - 2);
                                    Point corner2 = getMoveablePoint(index - 1);
                                    Line l = null;
                                    if (corner1 != null && corner2 != null) {
                                        l = new Line(corner1, c);
                                    }
                                    if (l != null) {
                                        float dist = Line.distanceFromLine(l, corner2);
                                        if (dist > 2f) {
                                            tracer.quadTo(corner2.x, corner2.y, corner2.x, corner2.y);
                                            tracer.quadTo(corner2.x, corner2.y, corner2.x, corner2.y);
                                        }
                                    }
                                }
                                tracer.quadTo(c.x, c.y, end.x, end.y);
                                last = end;
                                break;
                            case PathObject.CUBIC_TO:
                                c = points.get(0);
                                Point c2 = points.get(1);
                                end = points.get(2);
                                index = getPointIndex(c);
                                if (index > -1) {
                                    Point corner1 = getMoveablePoint(index - 2);
                                    Point corner2 = getMoveablePoint(index - 1);
                                    Line l = null;
                                    if (corner1 != null && corner2 != null) {
                                        l = new Line(corner1, c);
                                    }
                                    if (l != null) {
                                        float dist = Line.distanceFromLine(l, corner2);
                                        if (dist > 2f) {
                                            tracer.quadTo(corner2.x, corner2.y, corner2.x, corner2.y);
                                            tracer.quadTo(corner2.x, corner2.y, corner2.x, corner2.y);
                                        }
                                    }
                                }

                                tracer.cubicTo(c.x, c.y, c2.x, c2.y, end.x, end.y);
                                last = end;
                                break;
                        }
                    }
                }
            }
        }
        return tracer;
    }

}
