package com.dalvetec.infinitestudio.geometry;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Region;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.utils.UsefulMethods;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PathTracer extends Path implements Comparable<PathTracer>{

    public static class Intersection {
        public Point point;
        public float t = 0;
        public Intersection(Point point) {
            this.point = point;
        }
        public Intersection(Point point, float t) {
            this.point = point;
            this.t = t;
        }
        List<PathSegment> aSegs, bSegs;
    }

    public List<Point> getSelfIntersections() {
        List<Point> intersections = new ArrayList<>();
        List<ArrayList<Line>> segs = getLineSegments();
        ArrayList<Line> lines = new ArrayList<>();
        for(ArrayList<Line> arr : segs)
            for(Line l : arr)
                lines.add(l);
        // Starts each pair two lines apart so a line is never tested against its immediate
        // neighbour, which shares an endpoint and would always report a hit. Lines further apart
        // that meet only at a shared vertex still count.
        for(int i = 0; i < lines.size()-2; i++)
        {
            for(int t = i+2; t < lines.size(); t++)
            {
                Line a = lines.get(i);
                Line b = lines.get(t);
                if(a.intersectSegments(b))
                    intersections.add(a.intersectsAt(b));
            }
        }
        return intersections;
    }

    public static List<Intersection> getIntersections(PathTracer a, PathTracer b) {
        List<Point> intersections = new ArrayList<>();
        List<ArrayList<Line>> asegs = a.getLineSegments();
        ArrayList<Line> alines = new ArrayList<>();
        List<ArrayList<Line>> bsegs = b.getLineSegments();
        ArrayList<Line> blines = new ArrayList<>();
        for(ArrayList<Line> arr : asegs)
            for(Line l : arr)
                alines.add(l);
        for(ArrayList<Line> arr : bsegs)
            for(Line l : arr)
                blines.add(l);
        // Clearing the lists returned by getLineSegments runs after they have been flattened into
        // alines and blines, so the pairwise test reads only the flat copies.
        asegs.clear();
        bsegs.clear();
        for(int i = 0; i < alines.size(); i++)
        {
            for(int t = 0; t < blines.size(); t++)
            {
                Line a1 = alines.get(i);
                Line b1 = blines.get(t);
                if(a1.intersectSegments(b1)) {
                    Point p = a1.intersectsAt(b1);
                    intersections.add(p);
                }
            }
        }
        List<Intersection> final_intersections = new ArrayList<>();
        for(Point p : intersections) {
            boolean contains = false;
            for(Intersection p2 : final_intersections) {
                // Duplicates are dropped only on exact float equality; two crossings 0.001 apart
                // are both kept.
                if(p.x == p2.point.x && p.y == p2.point.y) {
                    contains = true;
                    break;
                }
            }
            if (!contains)
                final_intersections.add(new Intersection(p));
        }
        return final_intersections;
    }

    public static List<Intersection> getIntersections2(PathTracer a, PathTracer b) {
        List<Intersection> intersections = new ArrayList<>();
        PathMeasure alen = new PathMeasure(a, true);
        PathMeasure blen = new PathMeasure(b, true);

        alen.getLength();
        float len2 = blen.getLength();
        float[] out = new float[2];
        Point p = new Point(0, 0);
        // 0 before the first sample, then 1 when inside a, -1 when outside
        int thenSide = 0;
        Point prevPt = null;
        Region r = new Region();
        // The region is clipped to the camera viewport, so any part of a outside 0..Camera.w by
        // 0..Camera.h counts as outside, and a crossing there registers against the clip edge
        // instead of a's outline.
        r.setPath(a, new Region(0, 0, Camera.w, Camera.h));
        // Samples b once per unit of its length, starting at 0, so a crossing is placed only to
        // within one unit and any stretch shorter than one unit between two crossings can be
        // missed. A path with length below 1 still gets its sample at 0.
        for(int i = 0; i < len2; i++)
        {
            blen.getPosTan(i, out, null);
            p.x = out[0];
            p.y = out[1];
            int side = -1;
            if(thenSide != 0) {
                // Containment is tested on the truncated integer pixel, so 3.9 and 3.0 both fall
                // in column 3 and the crossing point can be off by up to one pixel.
                if(r.contains((int)p.x, (int)p.y)) {
                    side = 1;
                }
                // A crossing is recorded at the previous sample, the last one before the side
                // changed, with t set to the sample distance i. For example a switch between i=41
                // and i=42 yields the point sampled at 41 and t=42.
                if(side != thenSide) {
                    intersections.add(new Intersection(new Point(prevPt.x, prevPt.y), i));
                }
            } else {
                if(r.contains((int)p.x, (int)p.y)) {
                    side = 1;
                }
            }
            thenSide = side;
            prevPt = new Point(p.x, p.y);
        }

        List<Intersection> final_intersections = new ArrayList<>();
        for(Intersection i : intersections) {
            boolean contains = false;
            for(Intersection p2 : final_intersections) {
                if(i.point.x == p2.point.x && i.point.y == p2.point.y) {
                    contains = true;
                    break;
                }
            }
            if (!contains)
                final_intersections.add(i);
        }
        return final_intersections;
    }

    /**
     * Locks a.parts then b.parts inside a class-wide lock, so two concurrent calls with the same
     * pair in opposite order cannot deadlock on the parts lists. The cut points come from the
     * sampled crossings of getIntersections2, not from getIntersections.
     */
    public static synchronized List<Intersection> cutPathsAtIntersections(PathTracer a, PathTracer b) {
        List<Intersection> intersections;
        synchronized (a.parts) {
            synchronized (b.parts) {
                intersections = getIntersections2(a, b);
                PathSegmentChain chainA = new PathSegmentChain(a.getPathSegments());
                PathSegmentChain chainB = new PathSegmentChain(b.getPathSegments());
                for(Intersection p : intersections) {
                    a.cut(chainA, p.point);
                    b.cut(chainB, p.point);
                }
                a.set(createPathFromSegments(chainA.segs));
                b.set(createPathFromSegments(chainB.segs));
            }
        }
        return intersections;
    }

    public static PathTracer walkPath(PathTracer north, PathTracer south, List<Point> intersections) {
        List<PathSegment> remaining = north.getPathSegments();
        List<PathSegment> south_segs = south.getPathSegments();
        List<PathSegment> safeSegs = new ArrayList<>();
        for(PathSegment p : remaining) safeSegs.add(p);
        for(PathSegment p : south_segs) safeSegs.add(p);
        remaining.clear();
        south_segs.clear();

        List<PathSegment> dSegs = new ArrayList<>();

        // An empty segment list makes safeSegs.get(0) throw before the loop's end flag is ever
        // checked.
        boolean end = safeSegs.isEmpty();
        PathSegment a = safeSegs.get(0);
        int aDir = 1;
        Point p1 = null;
        while(!end) {

            if(aDir == 1) {
                // The current segment leaves safeSegs as it is walked, so it cannot be picked
                // again as a neighbour. Walking backward stores its flipped copy so dSegs keeps
                // one direction of travel.
                dSegs.add(safeSegs.remove(safeSegs.indexOf(a)));
            } else {
                dSegs.add(safeSegs.remove(safeSegs.indexOf(a)).flip());
            }
            Point p2 = null;
            switch (a.type) {
                case 0:
                    Line l = (Line)a.object;
                    if(p1 == null) {
                        p1 = new Point(l.x1, l.y1);
                    }
                    if(aDir == 1) {
                        p2 = new Point(l.x2, l.y2);
                    } else {
                        p2 = new Point(l.x1, l.y1);
                    }
                    break;

                case 1:
                    QuadraticBezier q = (QuadraticBezier)a.object;
                    if(p1 == null) {
                        p1 = new Point(q.x1, q.y1);
                    }
                    if(aDir == 1) {
                        p2 = new Point(q.x3, q.y3);
                    } else {
                        p2 = new Point(q.x1, q.y1);
                    }
                    break;

                case 2:
                    CubicBezier c = (CubicBezier)a.object;
                    if(p1 == null) {
                        p1 = new Point(c.x1, c.y1);
                    }
                    if(aDir == 1) {
                        p2 = new Point(c.x4, c.y4);
                    } else {
                        p2 = new Point(c.x1, c.y1);
                    }
                    break;
            }

            Point next_p = null;
            // Only an intersection within 5 units of the segment's far end counts as the switch
            // point; the nearest one inside that radius wins.
            float least_dist = 5;
            for(int i = 0; i < intersections.size(); i++) {
                Point int_p = intersections.get(i);
                float distance = UsefulMethods.dist(int_p.x, int_p.y, p2.x, p2.y);
                if(distance < least_dist) {
                    next_p = int_p;
                    least_dist = distance;
                }
            }

            // With no intersection nearby, the walk moves to a segment whose start, or end when
            // walking backward, matches pend exactly in float terms. If none matches, a stays the
            // segment just removed, and the next indexOf returns -1.
            if(next_p == null)
            {
                Point pend = null;
                switch (a.type) {
                    case 0:
                        Line l = (Line)a.object;
                        if(aDir != 1){
                            pend = new Point(l.x1, l.y1);
                        } else {
                            pend = new Point(l.x2, l.y2);
                        }
                        break;

                    case 1:
                        QuadraticBezier q = (QuadraticBezier)a.object;
                        if(aDir != 1) {
                            pend = new Point(q.x1, q.y1);
                        }
                        else {
                            pend = new Point(q.x3, q.y3);
                        }
                        break;

                    case 2:
                        CubicBezier c = (CubicBezier)a.object;
                        if(aDir != 1) {
                            pend = new Point(c.x1, c.y1);
                        }
                        else {
                            pend = new Point(c.x4, c.y4);
                        }
                        break;
                }
                for(PathSegment p : safeSegs)
                {
                    switch (p.type) {
                        case 0:
                            Line l = (Line)p.object;
                            Point segB = new Point(l.x2, l.y2);
                            Point segA = new Point(l.x1, l.y1);
                            if(aDir == 1) {
                                if(segA.x == pend.x && segA.y == pend.y)
                                    a = p;
                            } else
                            {
                                if(segB.x == pend.x && segB.y == pend.y)
                                    a = p;
                            }
                            break;

                        case 1:
                            QuadraticBezier q = (QuadraticBezier)p.object;
                            segB = new Point(q.x3, q.y3);
                            segA = new Point(q.x1, q.y1);
                            if(aDir == 1)
                            {
                                if(segA.x == pend.x && segA.y == pend.y)
                                    a = p;
                            } else {
                                if(segB.x == pend.x && segB.y == pend.y)
                                    a = p;
                            }
                            break;

                        case 2:
                            CubicBezier c = (CubicBezier)p.object;
                            segB = new Point(c.x4, c.y4);
                            segA = new Point(c.x1, c.y1);
                            if(aDir == 1)
                            {
                                if(segA.x == pend.x && segA.y == pend.y)
                                    a = p;
                            } else {
                                if(segB.x == pend.x && segB.y == pend.y)
                                    a = p;
                            }
                            break;
                    }
                    if(a == null)
                        end = true;
                }
                continue;
            }

            List<PathSegment> foundSegs = new ArrayList<>();

            for(PathSegment p : safeSegs) {

                Point start = null, end1 = null;
                switch (p.type) {
                    case 0:
                        Line l = (Line)p.object;
                        end1 = new Point(l.x2, l.y2);
                        start = new Point(l.x1, l.y1);
                        break;

                    case 1:
                        QuadraticBezier q = (QuadraticBezier)p.object;
                        end1 = new Point(q.x3, q.y3);
                        start = new Point(q.x1, q.y1);
                        break;

                    case 2:
                        CubicBezier c = (CubicBezier)p.object;
                        end1 = new Point(c.x4, c.y4);
                        start = new Point(c.x1, c.y1);
                        break;
                }

                // At a switch point every remaining segment that starts or ends within 5 units is
                // a candidate; only the first found is taken.
                if(UsefulMethods.dist(next_p.x, next_p.y, start.x, start.y) < 5 ||
                        UsefulMethods.dist(next_p.x, next_p.y, end1.x, end1.y) < 5) {
                    foundSegs.add(p);
                }
            }
            if(foundSegs.isEmpty())
                break;
            PathSegment foundSeg = foundSegs.get(0);
            Point start2 = null, end2 = null;
            switch (foundSeg.type) {
                case 0:
                    Line l = (Line)foundSeg.object;
                    end2 = new Point(l.x2, l.y2);
                    start2 = new Point(l.x1, l.y1);
                    break;

                case 1:
                    QuadraticBezier q = (QuadraticBezier)foundSeg.object;
                    end2 = new Point(q.x3, q.y3);
                    start2 = new Point(q.x1, q.y1);
                    break;

                case 2:
                    CubicBezier c = (CubicBezier)foundSeg.object;
                    end2 = new Point(c.x4, c.y4);
                    start2 = new Point(c.x1, c.y1);
                    break;
            }
            // Direction follows whichever end of the new segment lies nearer the intersection:
            // nearer start means walk forward, nearer end means walk backward.
            if(UsefulMethods.dist(next_p.x, next_p.y, start2.x, start2.y) < UsefulMethods.dist(next_p.x, next_p.y, end2.x, end2.y))
            {
                aDir = 1;
            }
            else {
                aDir = -1;
            }

            // The walk stops once the new segment leads back to p1, the start point of the first
            // segment walked, with exact float comparison. The current segment is added again just
            // before stopping.
            if (aDir == 1) {
                if (p1.x == start2.x && p1.y == start2.y) {
                    if (aDir == 1) {
                        dSegs.add(a);
                    } else {
                        PathSegment rev = a.flip();
                        dSegs.add(rev);
                    }
                    break;
                }
            } else {
                if (p1.x == end2.x && p1.y == end2.y) {
                    if (aDir == 1) {
                        dSegs.add(a);
                    } else {
                        PathSegment rev = a.flip();
                        dSegs.add(rev);
                    }
                    break;
                }
            }
            a = foundSeg;

        }

        return createPathFromSegments(dSegs);
    }

    /**
     * Each segment is joined to the previous end unless its start is more than 5 units away. In
     * that case the current contour is closed and a new one begins, so a gap of 5.1 splits the
     * path and a gap of 4.9 is bridged by a straight join.
     */
    public static PathTracer createPathFromSegments(List<PathSegment> segments) {
        PathTracer p = new PathTracer();
        Point prev = null;
        boolean first = true;
        for(PathSegment s : segments) {
            switch (s.type) {
                case 0:
                    Line l = (Line)s.object;
                    if(first) {
                        p.moveTo(l.x1, l.y1);
                        p.lineTo(l.x2, l.y2);
                        first = false;
                    } else {
                        if(UsefulMethods.dist(prev.x, prev.y, l.x1, l.y1) > 5) {
                            p.close();
                            p.moveTo(l.x1, l.y1);
                            p.lineTo(l.x2, l.y2);
                        } else {
                            p.lineTo(l.x2, l.y2);
                        }
                    }
                    prev = new Point(l.x2, l.y2);
                    break;

                case 1:
                    QuadraticBezier q = (QuadraticBezier)s.object;
                    if(first) {
                        p.moveTo(q.x1, q.y1);
                        p.quadTo(q.x2, q.y2, q.x3, q.y3);
                        first = false;
                    } else {
                        if(UsefulMethods.dist(prev.x, prev.y, q.x1, q.y1) > 5) {
                            p.close();
                            p.moveTo(q.x1, q.y1);
                            p.quadTo(q.x2, q.y2, q.x3, q.y3);
                        } else {
                            p.quadTo(q.x2, q.y2, q.x3, q.y3);
                        }
                    }
                    prev = new Point(q.x3, q.y3);
                    break;

                case 2:
                    CubicBezier c = (CubicBezier)s.object;
                    if(first) {
                        p.moveTo(c.x1, c.y1);
                        p.cubicTo(c.x2, c.y2, c.x3, c.y3, c.x4, c.y4);
                        first = false;
                    } else {
                        if(UsefulMethods.dist(prev.x, prev.y, c.x1, c.y1) > 5) {
                            p.close();
                            p.moveTo(c.x1, c.y1);
                            p.cubicTo(c.x2, c.y2, c.x3, c.y3, c.x4, c.y4);
                        } else {
                            p.cubicTo(c.x2, c.y2, c.x3, c.y3, c.x4, c.y4);
                        }
                    }
                    prev = new Point(c.x4, c.y4);
                    break;
            }
        }
        return p;
    }

    public static PathTracer walkAB(PathTracer a, PathTracer b, List<Point> intersections) {
        List<List<PathObject>> aParts = a.parts;
        List<List<PathObject>> bParts = b.parts;
        List<PathObject> aObjects = new ArrayList<>();
        List<PathObject> bObjects = new ArrayList<>();
        ArrayList<PathObject> walked = new ArrayList<>();
        for(List<PathObject> part : aParts)
            for(PathObject o : part)
                aObjects.add(o);
        for(List<PathObject> part : bParts)
            for(PathObject o : part)
                bObjects.add(o);
        aParts.clear();
        bParts.clear();
        // The parts of a and b are flattened into object lists and cleared, so both inputs are
        // left empty after the walk. The result holds the walked objects as a single part.
        walkAB(aObjects, bObjects, walked, intersections, 0, null);
        PathTracer p = new PathTracer();
        p.parts.add(walked);
        p.reconstruct();
        return p;
    }

    // Walks the objects of one path (side 0 = a, otherwise b) into walked and, on reaching an
    // intersection point, continues along the other path from that point.
    private static void walkAB(List<PathObject> aObjects, List<PathObject> bObjects, List<PathObject> walked,
            List<Point> intersections, int side, Point from) {
        if(side == 0) {
            if(from != null) {
                // skip up to the object that ends at the starting point
                int size = aObjects.size();
                // Drops objects from the front until one ends within 2 units of from, that one
                // included. If none does, the whole list is consumed.
                for(int i = 0; i < size; i++) {
                    PathObject o = aObjects.remove(0);
                    size--;
                    float[] data = o.getData();
                    if(data != null && data.length >= 2) {
                        Point end = new Point(data[data.length-2], data[data.length-1]);
                        if(UsefulMethods.dist(from.x, from.y, end.x, end.y) < 2)
                            break;
                    }
                }
            }
            int size = aObjects.size();
            for(int i = 0; i < size && !aObjects.isEmpty(); i++) {
                PathObject o = aObjects.remove(0);
                size--;
                float[] data = o.getData();
                if(data != null && data.length >= 2) {
                    Point end = new Point(data[data.length-2], data[data.length-1]);
                    boolean joined = false;
                    // On path a only the first intersection is ever tested. On b every
                    // intersection is tested, and the first match within 2 units switches back.
                    if(intersections.size() > 0) {
                        Point first = intersections.get(0);
                        if(UsefulMethods.dist(first.x, first.y, end.x, end.y) < 2) {
                            walked.add(o);
                            // The recursive call gets copies of both lists, so objects it consumes
                            // are still present when this level resumes its own loop. The same
                            // stretch can therefore be walked twice.
                            List<PathObject> aCopy = new ArrayList<>();
                            List<PathObject> bCopy = new ArrayList<>();
                            for(PathObject obj : aObjects) aCopy.add(obj);
                            for(PathObject obj : bObjects) bCopy.add(obj);
                            walkAB(aCopy, bCopy, walked, intersections, 1, first);
                            joined = true;
                        }
                    }
                    if(!joined)
                        walked.add(o);
                } else {
                    walked.add(o);
                }
            }
        } else {
            if(from != null) {
                // skip up to the object that ends at the starting point
                int size = bObjects.size();
                for(int i = 0; i < size; i++) {
                    PathObject o = bObjects.remove(0);
                    size--;
                    float[] data = o.getData();
                    // Here an object needs at least 5 data values to be checked against from,
                    // while on path a 2 are enough, so shorter objects on b are skipped without a
                    // test.
                    if(data != null && data.length >= 5) {
                        Point end = new Point(data[data.length-2], data[data.length-1]);
                        if(UsefulMethods.dist(from.x, from.y, end.x, end.y) < 2)
                            break;
                    }
                }
            }
            int size = bObjects.size();
            for(int i = 0; i < size && !bObjects.isEmpty(); i++) {
                PathObject o = bObjects.remove(0);
                size--;
                float[] data = o.getData();
                if(data != null && data.length >= 2) {
                    Point end = new Point(data[data.length-2], data[data.length-1]);
                    boolean joined = false;
                    for(int j = 0; j < intersections.size(); j++) {
                        Point ip = intersections.get(j);
                        if(UsefulMethods.dist(ip.x, ip.y, end.x, end.y) < 2) {
                            walked.add(o);
                            List<PathObject> aCopy = new ArrayList<>();
                            List<PathObject> bCopy = new ArrayList<>();
                            for(PathObject obj : aObjects) aCopy.add(obj);
                            for(PathObject obj : bObjects) bCopy.add(obj);
                            walkAB(aCopy, bCopy, walked, intersections, 0, ip);
                            joined = true;
                            break;
                        }
                    }
                    if(!joined)
                        walked.add(o);
                } else {
                    walked.add(o);
                }
            }
        }
    }

    public List<List<PathObject>> parts = Collections.synchronizedList(new ArrayList<List<PathObject>>());

    public abstract class PathObject
    {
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
        /**
         * The default quality of 4 is inherited by every subclass that does not set its own.
         */
        protected float quality = 4;
        public abstract PathObject copy();
        public abstract void addToPath(Path p);
        public void save(FileWriter file) throws IOException {

        }
        public void save(FileOutputStream file) throws IOException {

        }
        public void toEPS(FileWriter eps) throws IOException {

        }
        public abstract String toSVG();
        public abstract void transform(Matrix matrix);
        /**
         * The base implementations return null; callers that flatten objects must handle a null
         * list or point set.
         */
        public ArrayList<Line> getLineSegments(Point head, Point tail) {
            return null;
        }
        public List<Point> getPoints() {
            return null;
        }
        /**
         * Both walks take the last two values of this array as the object's end point.
         */
        public abstract float[] getData();
    }
}
