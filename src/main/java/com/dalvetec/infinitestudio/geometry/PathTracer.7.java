package com.dalvetec.infinitestudio.geometry;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import com.dalvetec.infinitestudio.utils.UsefulMethods;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PathTracer extends Path implements Comparable<PathTracer> {

    private boolean start = true;

    /**
     * Each inner list holds the objects of one part. Callers that walk this list hold its lock,
     * because a synchronized list still needs external locking while it is iterated.
     */
    public List<List<PathObject>> parts = Collections.synchronizedList(new ArrayList<List<PathObject>>());

    public abstract class PathObject {

        public static final int CLOSE = 0;
        public static final int MOVE_TO = 1;
        public static final int LINE_TO = 2;
        public static final int QUAD_TO = 3;
        public static final int CUBIC_TO = 4;
        public static final int ARC = 5;
        public static final int OVAL = 6;
        public static final int RECT = 7;
        public static final int ROUND_RECT = 8;

        public int type;
        public abstract String toSVG();
        public abstract void addToPath(Path path);
        public abstract PathObject copy();
        public void toEPS(FileWriter writer) throws IOException {

        }
        public void save(FileOutputStream os) throws IOException {

        }
        public void save(FileWriter writer) throws IOException {

        }
        public abstract float[] getData();
        public abstract void transform(Matrix transform);

        protected float quality = 4;

        public List<Point> getPoints() {
            return null;
        }

        public ArrayList<Line> getLineSegments(Point start, Point current) {
            return null;
        }


    }

    /**
     * Builds a new path in which every straight segment becomes a cubic, so later steps can treat
     * all segments as curves; quads and cubics are copied as they are, and objects whose getPoints
     * is null (the base class default) are skipped.
     */
    public PathTracer replaceLinesWithCurves() {
        PathTracer answer = new PathTracer();
        synchronized (parts) {
            Iterator<List<PathObject>> listIterator = parts.iterator();
            while(listIterator.hasNext()) {
                List<PathObject> list = listIterator.next();
                Point previous = null;
                Point temp = null;
                Iterator<PathObject> iterator = list.iterator();
                while (iterator.hasNext()) {
                    PathObject obj = iterator.next();
                    List<Point> points = obj.getPoints();
                    if (points == null) {
                        continue;
                    }
                    switch (obj.type) {
                        case PathObject.CLOSE:
                            // After close, the next line has no known start point, so previous is
                            // cleared and falls back to the origin.
                            previous = null;
                            answer.close();
                            break;
                        case PathObject.MOVE_TO:
                            temp = points.get(0);
                            answer.moveTo(temp.x, temp.y);
                            previous = temp;
                            break;
                        case PathObject.LINE_TO:
                            temp = points.get(0);
                            // A line with no earlier point in this list is treated as starting
                            // from the origin, the same point an Android Path starts from before
                            // any moveTo.
                            if(previous == null) {
                                previous = new Point(0f, 0f);
                            }
                            // The two control points sit at one third and two thirds of the way
                            // along the line, so the cubic traces the same straight segment; for
                            // example, a line from (0,0) to (30,0) gives controls near (9.9,0) and
                            // (19.8,0).
                            Line line = new Line(previous, temp);
                            Point p1 = line.getPointAtT(.33f);
                            Point p2 = line.getPointAtT(.66f);
                            answer.cubicTo(
                                    p1.x, p1.y,
                                    p2.x, p2.y,
                                    temp.x, temp.y);
                            previous = temp;
                            break;
                        case PathObject.QUAD_TO:
                            temp = points.get(0);
                            Point apex = points.get(1);
                            answer.quadTo(
                                    temp.x, temp.y,
                                    apex.x, apex.y);
                            previous = apex;
                            break;
                        case PathObject.CUBIC_TO:
                            temp = points.get(0);
                            p1 = points.get(1);
                            p2 = points.get(2);
                            answer.cubicTo(temp.x, temp.y, p1.x, p1.y, p2.x, p2.y);
                            previous = p2;
                            break;
                    }
                }
            }
        }
        return answer;
    }

    /**
     * Builds the same output as replaceLinesWithCurves: lines become cubics, quads and cubics are
     * copied, and objects with null points are skipped.
     */
    public PathTracer removeUselessObjects() {
        PathTracer answer = new PathTracer();
        synchronized (parts) {
            Iterator<List<PathObject>> listIterator = parts.iterator();
            while (listIterator.hasNext()) {
                List<PathObject> list = listIterator.next();
                Point previous = null;
                Point temp = null;
                Iterator<PathObject> iterator = list.iterator();
                while (iterator.hasNext()) {
                    PathObject obj = iterator.next();
                    List<Point> points = obj.getPoints();
                    if (points == null) {
                        continue;
                    }
                    switch (obj.type) {
                        case PathObject.CLOSE:
                            previous = null;
                            answer.close();
                            break;
                        case PathObject.MOVE_TO:
                            temp = points.get(0);
                            answer.moveTo(temp.x, temp.y);
                            previous = temp;
                            break;
                        case PathObject.LINE_TO:
                            temp = points.get(0);
                            if (previous == null) {
                                previous = new Point(0f, 0f);
                            }
                            Line line = new Line(previous, temp);
                            Point p1 = line.getPointAtT(.33f);
                            Point p2 = line.getPointAtT(.66f);
                            answer.cubicTo(
                                    p1.x, p1.y,
                                    p2.x, p2.y,
                                    temp.x, temp.y);
                            previous = temp;
                            break;
                        case PathObject.QUAD_TO:
                            temp = points.get(0);
                            Point apex = points.get(1);
                            answer.quadTo(
                                    temp.x, temp.y,
                                    apex.x, apex.y);
                            previous = apex;
                            break;
                        case PathObject.CUBIC_TO:
                            temp = points.get(0);
                            p1 = points.get(1);
                            p2 = points.get(2);
                            answer.cubicTo(temp.x, temp.y, p1.x, p1.y, p2.x, p2.y);
                            previous = p2;
                            break;
                    }
                }
            }
        }
        return answer;
    }

    public float compare(PathTracer other) {
        // Returns the mean distance between points taken at the same fraction of length along each
        // path, so paths of different lengths are compared by proportion rather than by absolute
        // distance; 0 means the sampled positions coincide.
        PathMeasure pm1 = new PathMeasure(this, false);
        PathMeasure pm2 = new PathMeasure(other, false);
        float l1 = pm1.getLength();
        float l2 = pm2.getLength();
        int count = 0;
        float fdist = 0;
        float[] pos = new float[2];
        float[] pos2 = new float[2];
        // Steps of .05 from 0 to 1 add up in float, so the count of samples depends on rounding
        // error at the top end: either 20 or 21 positions are compared, and the last may fall just
        // short of 1.
        for (float perc = 0; perc <= 1; perc += .05f) {
            pm1.getPosTan(perc * l1, pos, null);
            pm2.getPosTan(perc * l2, pos2, null);
            fdist += UsefulMethods.dist(pos[0], pos[1], pos2[0], pos2[1]);
            count++;
        }
        // count is at least 1 because perc starts at 0, which is within the loop bound, so this
        // never divides by zero.
        return fdist / (float) count;
    }

    /**
     * Joins the segments of the given path onto the end of this one and replaces this path's
     * contents with the result.
     */
    public void concat(PathTracer path) {
        ArrayList<PathSegment> s1 = getPathSegments();
        ArrayList<PathSegment> s2 = path.getPathSegments();
        PathSegmentChain chain = new PathSegmentChain(s1);
        chain.concat(new PathSegmentChain(s2));
        set(createPathFromSegments(chain.segs));
    }

    /**
     * Holds both this object's monitor and the parts lock while writing, so the output contains a
     * consistent snapshot of the parts.
     */
    public synchronized void toEPS(FileWriter writer) throws IOException {
        synchronized (parts) {
            writer.write("newpath");
            writer.write(System.getProperty("line.separator"));
            Iterator<List<PathObject>> listIterator = parts.iterator();
            while (listIterator.hasNext()) {
                List<PathObject> list = listIterator.next();
                Iterator<PathObject> objects = list.iterator();
                while (objects.hasNext()) {
                    PathObject obj = objects.next();
                    obj.toEPS(writer);
                }
            }
        }
    }

    /**
     * Writes the text form: the marker PATH, one line for each object, then END-PATH. Each
     * object's text comes from its own save method.
     */
    public void save(FileWriter writer) throws IOException {
        synchronized (parts) {
            writer.write("PATH");
            writer.write(System.getProperty("line.separator"));
            Iterator<List<PathObject>> listIterator = parts.iterator();
            while (listIterator.hasNext()) {
                List<PathObject> list = listIterator.next();
                Iterator<PathObject> objects = list.iterator();
                while (objects.hasNext()) {
                    PathObject obj = objects.next();
                    obj.save(writer);
                    writer.write(System.getProperty("line.separator"));
                }
            }
            writer.write("END-PATH");
            writer.write(System.getProperty("line.separator"));
        }
    }

    /**
     * Splits each part into separate paths at every moveTo, so each result holds exactly one
     * subpath. Empty pieces are never added.
     */
    public List<PathTracer> getPaths() {
        List<PathTracer> answer = new ArrayList<PathTracer>();
        Iterator<List<PathObject>> listIterator = parts.iterator();
        while (listIterator.hasNext()) {
            List<PathObject> list = listIterator.next();
            PathTracer temp = new PathTracer();
            Iterator<PathObject> objects = list.iterator();
            while (objects.hasNext()) {
                PathObject obj = objects.next();
                if(obj.type == PathObject.MOVE_TO) {
                    // A moveTo at the very start of a part does not produce an empty path, because
                    // temp is still empty at that point.
                    if(!temp.isEmpty()) {
                        PathTracer currentPathTracer = new PathTracer();
                        currentPathTracer.set(temp);
                        answer.add(currentPathTracer);
                        temp = new PathTracer();
                    }
                }
                obj.addToPath(temp);
            }
            if(!temp.isEmpty()) {
                PathTracer currentPathTracer = new PathTracer();
                currentPathTracer.set(temp);
                answer.add(currentPathTracer);
            }
        }
        return answer;
    }

    /**
     * When the paint style is FILL, the given fill path is returned unchanged. For any other
     * style, the result is an empty path.
     */
    public PathTracer getFillPathFromPaint(PathTracer fillPath, Paint paint) {
        if(paint.getStyle() == Paint.Style.FILL)
            return fillPath;
        PathTracer contour = new PathTracer();
        float strokeWidth = paint.getStrokeWidth();
        Iterator<List<PathObject>> listIterator = parts.iterator();
        while (listIterator.hasNext()) {
            List<PathObject> list = listIterator.next();
            Iterator<PathObject> objects = list.iterator();
            while (objects.hasNext()) {
                objects.next();
            }
        }
        return contour;
    }


    private static class PathSegmentChain {

        List<PathSegment> segs = new ArrayList<>();

        public PathSegmentChain() {
        }

        public PathSegmentChain(List<PathSegment> segs) {
            this.segs = segs;
        }

        /**
         * Finds the segment whose closest point to start is nearest within tolerance, then splits
         * it in place, so the order of segments along the chain is kept. If no segment comes
         * within tolerance, the chain is left unchanged.
         */
        public void cut(Point start, float tolerance) {
            PathSegment closestSegment = null;
            float closestDist = 0;
            for (PathSegment seg : segs) {
                Point p = seg.getClosestPoint(start, tolerance);
                if(p == null)
                    continue;
                float fdist = UsefulMethods.dist(start.x, start.y, p.x, p.y);
                if(closestSegment == null || fdist < closestDist) {
                    closestSegment = seg;
                    closestDist = fdist;
                }
            }
            if(closestSegment == null)
                return;
            List<PathSegment> cutSegments = closestSegment.cut(start);
            // indexOf matches by equals; PathSegment does not override it, so this finds the same
            // instance that was chosen above.
            int index = segs.indexOf(closestSegment);
            segs.remove(index);
            for(int i = 0; i < cutSegments.size(); i++) {
                segs.add(index + i, cutSegments.get(i));
            }
        }

        public void add(PathSegment seg) {
            segs.add(seg);
        }

        /**
         * Appends the other chain's segments, adding a straight joining segment first when this
         * chain's end is more than 5 units from the other chain's start. An empty other chain
         * would give a null start here, so it must not be passed to a non-empty chain.
         */
        public void concat(PathSegmentChain chain) {
            // connect this path to the passed in path
            if(!segs.isEmpty()) {
                Point end = getEnd();
                Point start = chain.getStart();
                float dist = UsefulMethods.dist(end.x, end.y, start.x, start.y);
                if(dist > 5) {
                    segs.add(new PathSegment(new Line(end, start), PathSegment.LINE));
                }
            }
            for(PathSegment seg: chain.segs) {
                segs.add(seg);
            }
        }

        /**
         * Reverses both the order of the segments and the direction of each one, so the chain's
         * start and end swap places.
         */
        public void flip() {
            List<PathSegment> answer = new ArrayList<>();
            Collections.reverse(segs);
            for(PathSegment seg: segs) {
                answer.add(seg.flip());
            }
            segs = answer;
        }

        public Point getStart() {
            if(!segs.isEmpty()) {
                return segs.get(0).getStart();
            }
            return null;
        }

        public Point getEnd() {
            if(!segs.isEmpty()) {
                return segs.get(segs.size() - 1).getEnd();
            }
            return null;
        }

        public boolean isEmpty() {
            return segs.isEmpty();
        }

    }

    public static class PathSegment {

        public static final int UNDEFINED = 0;
        /**
         * LINE shares the value 0 with UNDEFINED, so a switch on type or location cannot tell a
         * line from an undefined value; getPaint colours location 0 grey, and every switch on type
         * treats 0 as a line.
         */
        public static final int LINE = 0;
        public static final int QUAD = 1;
        public static final int CUBIC = 2;

        public static final int IN = -1;
        public static final int OUT = 1;

        private int type;
        private int location = UNDEFINED;
        private Object object;

        private PathTracer path = null;

        public PathSegment(Object obj, int type) {
            this.object = obj;
            this.type = type;
        }

        /**
         * Swaps the end points, and for a cubic also swaps the two control points, so the curve
         * traces the same shape backwards. Returns null for an unknown type.
         */
        public PathSegment flip() {
            switch (type) {
                case LINE:
                    Line line = (Line) object;
                    return new PathSegment(new Line(line.x2, line.y2, line.x1, line.y1), LINE);
                case QUAD:
                    QuadraticBezier quad = (QuadraticBezier) object;
                    return new PathSegment(new QuadraticBezier(
                            quad.x3, quad.y3,
                            quad.x2, quad.y2,
                            quad.x1, quad.y1), QUAD);
                case CUBIC:
                    CubicBezier cubic = (CubicBezier) object;
                    return new PathSegment(new CubicBezier(
                            cubic.x4, cubic.y4,
                            cubic.x3, cubic.y3,
                            cubic.x2, cubic.y2,
                            cubic.x1, cubic.y1), CUBIC);
            }
            return null;
        }

        public void draw(Canvas g, Paint paint) {
            switch (type) {
                case LINE:
                    Line line = (Line) object;
                    g.drawLine(line.x1, line.y1, line.x2, line.y2, paint);
                    break;
                case QUAD:
                    QuadraticBezier quad = (QuadraticBezier) object;
                    Path p = new Path();
                    p.moveTo(quad.x1, quad.y1);
                    p.quadTo(quad.x2, quad.y2, quad.x3, quad.y3);
                    g.drawPath(p, paint);
                    break;
                case CUBIC:
                    CubicBezier cubic = (CubicBezier) object;
                    p = new Path();
                    p.moveTo(cubic.x1, cubic.y1);
                    p.cubicTo(cubic.x2, cubic.y2, cubic.x3, cubic.y3, cubic.x4, cubic.y4);
                    g.drawPath(p, paint);
                    break;
            }
        }

        public void draw(Canvas g) {
            switch (type) {
                case LINE:
                    Line line = (Line) object;
                    g.drawLine(line.x1, line.y1, line.x2, line.y2, getPaint());
                    break;
                case QUAD:
                    QuadraticBezier quad = (QuadraticBezier) object;
                    Path p = new Path();
                    p.moveTo(quad.x1, quad.y1);
                    p.quadTo(quad.x2, quad.y2, quad.x3, quad.y3);
                    g.drawPath(p, getPaint());
                    break;
                case CUBIC:
                    CubicBezier cubic = (CubicBezier) object;
                    p = new Path();
                    p.moveTo(cubic.x1, cubic.y1);
                    p.cubicTo(cubic.x2, cubic.y2, cubic.x3, cubic.y3, cubic.x4, cubic.y4);
                    g.drawPath(p, getPaint());
                    break;
            }
        }

        /**
         * Debug paint: undefined or line-valued locations are drawn grey, IN is drawn blue, and
         * anything else is drawn red.
         */
        private Paint getPaint() {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeWidth(5);
            paint.setStyle(Paint.Style.STROKE);
            switch (location) {
                case UNDEFINED:
                    paint.setColor(Color.GRAY);
                    break;
                case IN:
                    paint.setColor(Color.BLUE);
                    break;
                default:
                    paint.setColor(Color.RED);
            }
            return paint;
        }

        public Point getStart() {
            switch (type) {
                case LINE:
                    Line line = (Line) object;
                    return new Point(line.x1, line.y1);
                case QUAD:
                    QuadraticBezier quad = (QuadraticBezier) object;
                    return new Point(quad.x1, quad.y1);
                case CUBIC:
                    CubicBezier cubic = (CubicBezier) object;
                    return new Point(cubic.x1, cubic.y1);
            }
            return null;
        }

        public Point getEnd() {
            switch (type) {
                case LINE:
                    Line line = (Line) object;
                    return new Point(line.x2, line.y2);
                case QUAD:
                    QuadraticBezier quad = (QuadraticBezier) object;
                    return new Point(quad.x3, quad.y3);
                case CUBIC:
                    CubicBezier cubic = (CubicBezier) object;
                    return new Point(cubic.x4, cubic.y4);
            }
            return null;
        }

        /**
         * Returns 1 when both segments have the same points in the same direction, -1 when they
         * are the same segment reversed, and 0 otherwise, including when the types differ. It uses
         * exact float equality.
         */
        public int compareTo(PathSegment b) {
            if(this.type != b.type)
                return 0;
            switch (type) {
                case LINE:
                    Line line1 = (Line) object;
                    Line line2 = (Line) b.object;
                    if(
                                    line1.x1 == line2.x1 &&
                                    line1.y1 == line2.y1 &&
                                    line1.x2 == line2.x2 &&
                                    line1.y2 == line2.y2
                            )
                        return 1;
                    if(
                                    line1.x1 == line2.x2 &&
                                    line1.y1 == line2.y2 &&
                                    line1.x2 == line2.x1 &&
                                    line1.y2 == line2.y1
                            )
                        return -1;
                    return 0;
                case QUAD:
                    QuadraticBezier quad1 = (QuadraticBezier) object;
                    QuadraticBezier quad2 = (QuadraticBezier) b.object;
                    if(
                                    quad1.x1 == quad2.x1 &&
                                    quad1.y1 == quad2.y1 &&
                                    quad1.x2 == quad2.x2 &&
                                    quad1.y2 == quad2.y2 &&
                                    quad1.x3 == quad2.x3 &&
                                    quad1.y3 == quad2.y3
                            )
                        return 1;
                    if(
                                    quad1.x1 == quad2.x3 &&
                                    quad1.y1 == quad2.y3 &&
                                    quad1.x3 == quad2.x1 &&
                                    quad1.y3 == quad2.y1 &&
                                    quad1.x2 == quad2.x2 &&
                                    quad1.y2 == quad2.y2
                            )
                        return -1;
                    return 0;
                case CUBIC:
                    CubicBezier cubic1 = (CubicBezier) object;
                    CubicBezier cubic2 = (CubicBezier) b.object;
                    if(
                                    cubic1.x1 == cubic2.x1 &&
                                    cubic1.y1 == cubic2.y1 &&
                                    cubic1.x2 == cubic2.x2 &&
                                    cubic1.y2 == cubic2.y2 &&
                                    cubic1.x3 == cubic2.x3 &&
                                    cubic1.y3 == cubic2.y3 &&
                                    cubic1.x4 == cubic2.x4 &&
                                    cubic1.y4 == cubic2.y4
                            )
                        return 1;
                    if(
                                    cubic1.x1 == cubic2.x4 &&
                                    cubic1.y1 == cubic2.y4 &&
                                    cubic1.x4 == cubic2.x1 &&
                                    cubic1.y4 == cubic2.y1 &&
                                    cubic1.x2 == cubic2.x3 &&
                                    cubic1.y2 == cubic2.y3 &&
                                    cubic1.x3 == cubic2.x2 &&
                                    cubic1.y3 == cubic2.y2
                            )
                        return -1;
                    return 0;
            }
            return 0;
        }

        /**
         * Built once and cached; if object is later replaced, the cache does not follow.
         */
        public PathTracer getPath() {
            if(path == null) {
                path = new PathTracer();
                switch (type) {
                    case LINE:
                        Line line = (Line) object;
                        path.moveTo(line.x1, line.y1);
                        path.lineTo(line.x2, line.y2);
                        break;
                    case QUAD:
                        QuadraticBezier quad = (QuadraticBezier) object;
                        path.moveTo(quad.x1, quad.y1);
                        path.quadTo(quad.x2, quad.y2, quad.x3, quad.y3);
                        break;
                    case CUBIC:
                        CubicBezier cubic = (CubicBezier) object;
                        path.moveTo(cubic.x1, cubic.y1);
                        path.cubicTo(cubic.x2, cubic.y2, cubic.x3, cubic.y3, cubic.x4, cubic.y4);
                        break;
                }
            }
            return path;
        }

        public List<PathSegment> cut(Point start) {
            List<PathSegment> answer = new ArrayList<>();
            switch (type) {
                case LINE:
                    Line line = (Line) object;
                    List<Line> lines = line.cut(start);
                    for(Line singleLine: lines) {
                        answer.add(new PathSegment(singleLine, LINE));
                    }
                    break;
                case QUAD:
                    QuadraticBezier quad = (QuadraticBezier) object;
                    List<QuadraticBezier> quads = quad.cut(start);
                    for(QuadraticBezier singleQuad: quads) {
                        answer.add(new PathSegment(singleQuad, QUAD));
                    }
                    break;
                case CUBIC:
                    CubicBezier cubic = (CubicBezier) object;
                    List<CubicBezier> cubics = cubic.cut(start);
                    for(CubicBezier singleCubic: cubics) {
                        answer.add(new PathSegment(singleCubic, CUBIC));
                    }
                    break;
            }
            return answer;
        }

        public Point getClosestPoint(Point start, float tolerance) {
            switch (type) {
                case LINE:
                    Line line = (Line) object;
                    return line.getClosestPoint(start, tolerance);
                case QUAD:
                    QuadraticBezier quad = (QuadraticBezier) object;
                    return quad.getClosestPoint(start, tolerance);
                case CUBIC:
                    CubicBezier cubic = (CubicBezier) object;
                    return cubic.getClosestPoint(start, tolerance);
            }
            return null;
        }

        public float getLength() {
            switch (type) {
                case LINE:
                    Line line = (Line) object;
                    return line.getLength();
                case QUAD:
                    QuadraticBezier quad = (QuadraticBezier) object;
                    return quad.getLength();
                case CUBIC:
                    CubicBezier cubic = (CubicBezier) object;
                    return cubic.getLength();
            }
            return 0;
        }
    }

    public static class Intersection {

        List<PathSegment> aSegs;
        List<PathSegment> bSegs;

        public Point point;
        public float t = 0;

        public Intersection(Point point) {
            this.point = point;
        }

        public Intersection(Point point, float t) {
            this.point = point;
            this.t = t;
        }

    }

    private interface SmartPointActionListener {
        public void draw(Canvas g);
        public void onMove(float rx, float ry);
        public void onRotate(float da);
    }

    private class SmartPoint extends Point {

        private SmartPointActionListener listener;

        public SmartPoint(int x, int y, SmartPointActionListener listener) {
            super(x, y);
            this.listener = listener;
        }

        public void draw(Canvas g) {
            listener.draw(g);
        }

        public void move(float rx, float ry) {
            listener.onMove(rx, ry);
        }

        public void rotate(float da) {
            listener.onRotate(da);
        }

    }

    private class Close extends PathObject {

        public Close() {
            type = CLOSE;
        }

        public PathObject copy() {
            return new Close();
        }

        public void addToPath(Path path) {
            path.close();
        }

        /**
         * Returns the closing line from current back to start, and moves current to start, which
         * changes the caller's Point.
         */
        public ArrayList<Line> getLineSegments(Point start, Point current) {
            ArrayList<Line> answer = new ArrayList<Line>();
            answer.add(new Line(current, start));
            current.x = start.x;
            current.y = start.y;
            return answer;
        }

        public void save(FileOutputStream os) throws IOException {
            // Writes the type code as 4 big-endian bytes, the default byte order of ByteBuffer.
            os.write(ByteBuffer.allocate(4).putInt(CLOSE).array());
        }

        public void toEPS(FileWriter writer) throws IOException {
            writer.write("closepath");
            writer.write(System.getProperty("line.separator"));
        }

        public void save(FileWriter writer) throws IOException {
            writer.write("V");
        }

        public float[] getData() {
            return new float[0];
        }

        public String toSVG() {
            return "Z";
        }

        public void transform(Matrix transformation) {

        }
    }


}
