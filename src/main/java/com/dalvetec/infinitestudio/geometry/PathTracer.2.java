package com.dalvetec.infinitestudio.geometry;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;

import com.dalvetec.infinitestudio.FileManager;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PathTracer extends Path implements Comparable<PathTracer>
{

    /**
     * Base for one drawing command stored in a part. The type field holds one of the constants
     * below; it selects how the geometry helpers, the editing methods and the SVG writer treat the
     * object.
     */
    public abstract class PathObject {

        /**
         * These numbers are written into the text form by toString, so changing one changes how
         * saved text is read back.
         */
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
         * Defaults to 4 for every object unless a subclass changes it.
         */
        protected float quality = 4.0f;

        public abstract float[] getData();

        public abstract void addToPath(Path p);

        public abstract PathObject copy();

        public abstract void transform(Matrix m);

        /**
         * Returns null unless a subclass overrides it. Callers must handle null.
         */
        public ArrayList<Line> getLineSegments(Point a, Point b) {
            return null;
        }

        /**
         * Returns null here. Every editing method below skips objects whose points are null, so
         * such objects can never be found or edited.
         */
        public List<Point> getPoints() {
            return null;
        }

        public abstract String toSVG();

        public void save(FileWriter fw) throws IOException {

        }

        public void save(FileOutputStream fw) throws IOException {

        }

        public void toEPS(FileWriter fw) throws IOException {

        }
    }

    /**
     * Reads the whole file into memory and rebuilds the path from the text form made by toString,
     * then copies it into dest. A ".path" suffix is added when it is absent, so "star" and
     * "star.path" open the same file.
     */
    public static synchronized void load(Context context, PathTracer dest, String filename) throws IOException {
        if (!filename.endsWith(".path")) filename += ".path";
        FileInputStream fis = FileManager.getFileInputStream(FileManager.getShapesPath(), filename);
        BufferedInputStream bis = new BufferedInputStream(fis);
        // The buffer is sized from the file length, so it holds exactly the bytes read in the
        // loop.
        ByteBuffer buf = ByteBuffer.wrap(new byte[(int)fis.getChannel().size()]);
        int i = 0;
        while (i != -1) {
            i = bis.read();
            if (i != -1) {
                buf.put((byte)i);
            }
        }
        // The bytes are decoded with the platform default charset. The text form is plain ASCII,
        // so any common charset gives the same string.
        PathTracer pt = PathTracer.createPathFromString(new String(buf.array()));
        dest.set(pt);
        bis.close();
        fis.close();
    }

    /**
     * Binary variant for ".shape" files. The first four bytes hold an int header, which is read
     * but not used. The rest of the stream is passed to the instance load method.
     */
    public static synchronized void load2(Context context, PathTracer dest, String filename) throws IOException {
        if (!filename.endsWith(".shape")) filename += ".shape";
        FileInputStream fis = FileManager.getFileInputStream(FileManager.getShapesPath(), filename);
        BufferedInputStream bis = new BufferedInputStream(fis);
        fis.getChannel().size();
        ByteBuffer bb = ByteBuffer.wrap(new byte[4]);
        // If the file is empty, the method returns before dest is touched, so dest keeps its old
        // contents.
        int i = bis.read();
        bb.put((byte) i);
        if (i == -1) return;
        i = 1;
        while (i < 4) {
            i++;
            bb.put((byte) bis.read());
        }
        ((Buffer) bb).rewind();
        bb.getInt();
        ((Buffer) bb).rewind();
        PathTracer pt = new PathTracer();
        // bis now sits just past the four header bytes, which is where the instance loader expects
        // to start.
        pt.load(bis, ByteBuffer.allocate(4));
        dest.set(pt);
        bis.close();
        fis.close();
    }

    /**
     * Each inner list is one subpath made of PathObjects in drawing order. The editing methods
     * lock this outer list, and also the instance, while they search and splice.
     */
    public List<List<PathObject>> parts = Collections.synchronizedList(new ArrayList<List<PathObject>>());

    @Override
    public synchronized String toString() {
        String str = "";
        synchronized (parts) {
            for (List<PathObject> o : parts) {
                for (PathObject p : o) {
                    str += "@";
                    str += p.type;
                    float[] data = p.getData();
                    for (float f : data) {
                        str += ":" + f;
                    }
                }
            }
        }
        return str;
    }

    /**
     * Gives the same text as the instance toString. It does not take the lock on pt.parts.
     */
    public static synchronized String toString(PathTracer pt) {
        String str = "";
        for (List<PathObject> o : pt.parts) {
            for (PathObject p : o) {
                str += "@";
                str += p.type;
                float[] data = p.getData();
                for (float f : data) {
                    str += ":" + f;
                }
            }
        }
        return str;
    }

    /**
     * Tells whether the given Point instance is a node that convertToAngle or easyConvert can act
     * on. The match is by reference, not by coordinates, so a copy with equal x and y is never
     * found. A line node always qualifies. A quad qualifies only when str is its end point at
     * index 1, and a cubic only when str is its end point at index 2. Control points and move
     * targets do not qualify.
     */
    public synchronized boolean isConvertable(Point str) {
        synchronized (parts) {
            for (int i = 0; i < parts.size(); i++) {
                List<PathObject> segs = parts.get(i);
                for (int j = 0; j < segs.size(); j++) {
                    PathObject seg = segs.get(j);
                    List<Point> points = seg.getPoints();
                    if (points == null) continue;
                    for (Point p : points) {
                        // A point that is shared by several objects is judged by the first object
                        // that holds it.
                        if (str == p) {
                            switch (seg.type) {
                                case PathObject.LINE_TO:
                                    return true;
                                case PathObject.QUAD_TO:
                                    List<Point> sp = seg.getPoints();
                                    if (sp == null || sp.isEmpty()) return false;
                                    return (str == sp.get(1)) ? true : false;
                                case PathObject.CUBIC_TO:
                                    sp = seg.getPoints();
                                    if (sp == null || sp.isEmpty()) return false;
                                    return (str == sp.get(2)) ? true : false;
                                case PathObject.MOVE_TO:
                                    return false;
                                default:
                                    // other segment kinds keep the search going
                                    break;
                            }
                        }
                    }
                }
            }
            return false;
        }
    }

    // This works creating a new angle in a path
    public synchronized void convertToAngle(Point str) {
        synchronized (parts) {
            int partPos = -1;
            int segPos = -1;
            for (int i = 0; i < parts.size(); i++) {
                List<PathObject> segs = parts.get(i);
                for (int j = 0; j < segs.size(); j++) {
                    PathObject seg = segs.get(j);
                    List<Point> points = seg.getPoints();
                    if (points == null) continue;
                    for (Point p : points) {
                        if (p.x == str.x && p.y == str.y) {
                            segPos = j;
                            partPos = i;
                            break;
                        }
                    }
                    if (segPos != -1) {
                        break;
                    }
                }
                if (partPos != -1) {
                    break;
                }
            }
            // Nothing changes, and reconstruct is not called, when no object holds the point.
            if (partPos != -1 && segPos != -1) {
                List<PathObject> segs = parts.get(partPos);
                PathObject seg = segs.get(segPos);
                List<Point> points = null;

                switch (seg.type) {
                    case PathObject.LINE_TO:
                        seg = segs.remove(segPos);
                        points = seg.getPoints();
                        // The following object is taken out only when one exists. The edited
                        // object is always added back at segPos, so it lands in front of whatever
                        // replaced its neighbour.
                        if (segPos < segs.size()) {
                            PathObject next = segs.remove(segPos);
                            if (next != null) {
                                List<Point> ts = next.getPoints();
                                if (ts != null && !ts.isEmpty()) {
                                    Point f = points.get(0);
                                    Point t = ts.get(ts.size() - 1);
                                    segs.add(segPos, new LineTo(t.x, t.y));
                                }
                            } else {
                                segs.add(segPos, next);
                            }
                        }
                        segs.add(segPos, seg);
                        break;
                    case PathObject.QUAD_TO:
                        seg = segs.remove(segPos);
                        points = seg.getPoints();
                        if (points == null || points.isEmpty()) break;
                        // Index 1 of a quad is its end point, which is kept as the node position.
                        Point s = points.get(1);
                        if (segPos < segs.size()) {
                            PathObject next = segs.remove(segPos);
                            if (next != null && (next.type == PathObject.QUAD_TO || next.type == PathObject.CUBIC_TO)) {
                                List<Point> ts = next.getPoints();
                                if (ts != null && !ts.isEmpty()) {
                                    Point t = ts.get(ts.size() - 1);
                                    segs.add(segPos, new LineTo(t.x, t.y));
                                }
                            } else {
                                segs.add(segPos, next);
                            }
                        }
                        segs.add(segPos, new LineTo(s.x, s.y));
                        break;
                    case PathObject.CUBIC_TO:
                        seg = segs.remove(segPos);
                        points = seg.getPoints();
                        if (points == null || points.isEmpty()) break;
                        // Index 2 of a cubic is its end point. Both control points are dropped.
                        s = points.get(2);
                        if (segPos < segs.size()) {
                            PathObject next = segs.remove(segPos);
                            if (next != null && (next.type == PathObject.QUAD_TO || next.type == PathObject.CUBIC_TO)) {
                                List<Point> ts = next.getPoints();
                                if (ts != null && !ts.isEmpty()) {
                                    Point t = ts.get(ts.size() - 1);
                                    segs.add(segPos, new LineTo(t.x, t.y));
                                }
                            } else {
                                segs.add(segPos, next);
                            }
                        }
                        segs.add(segPos, new LineTo(s.x, s.y));
                        break;
                    case PathObject.MOVE_TO:
                    default:
                        break;
                }
                reconstruct();
            }
        }
    }

    // this will make an angle area soft
    public synchronized int convertToCurve(Point point) {
        synchronized (parts) {
            int partPos = -1;
            int segPos = -1;
            for (int i = 0; i < parts.size(); i++) {
                List<PathObject> segs = parts.get(i);
                for (int j = 0; j < segs.size(); j++) {
                    PathObject seg = segs.get(j);
                    List<Point> points = seg.getPoints();
                    if (points == null) continue;
                    for (Point p : points) {
                        if (p.x == point.x && p.y == point.y) {
                            segPos = j;
                            partPos = i;
                            break;
                        }
                    }
                    if (segPos != -1) {
                        break;
                    }
                }
                if (partPos != -1) {
                    break;
                }
            }
            if (partPos != -1 && segPos != -1) {
                List<PathObject> segs = parts.get(partPos);
                PathObject seg = segs.get(segPos);
                List<Point> points;

                switch (seg.type) {
                    case PathObject.QUAD_TO:
                        seg = segs.remove(segPos);
                        points = seg.getPoints();
                        if (points == null || points.isEmpty()) break;
                        Point s = points.get(1);
                        if (segPos < segs.size()) {
                            PathObject next = segs.remove(segPos);
                            if (next != null && next.type == PathObject.LINE_TO) {
                                List<Point> ts = next.getPoints();
                                if (ts != null && !ts.isEmpty()) {
                                    Point f = points.get(0);
                                    Point t = ts.get(0);
                                    Point h = new Line(f, t).getCenter();
                                    segs.add(segPos, new QuadTo(h.x, h.y, t.x, t.y));
                                }
                            } else {
                                segs.add(segPos, next);
                            }
                        }
                        segs.add(segPos, seg);
                        break;
                    case PathObject.CUBIC_TO:
                        seg = segs.remove(segPos);
                        points = seg.getPoints();
                        if (points == null || points.isEmpty()) {
                            // Only this path calls reconstruct. The other branches change parts
                            // without rebuilding the drawn path here.
                            reconstruct();
                            break;
                        }
                        s = points.get(1);
                        if (segPos < segs.size()) {
                            PathObject next = segs.remove(segPos);
                            if (next != null && next.type == PathObject.LINE_TO) {
                                List<Point> ts = next.getPoints();
                                if (ts != null && !ts.isEmpty()) {
                                    Point f = points.get(0);
                                    Point t = ts.get(0);
                                    Point h = new Line(f, t).getCenter();
                                    segs.add(segPos, new QuadTo(h.x, h.y, t.x, t.y));
                                }
                            } else {
                                segs.add(segPos, next);
                            }
                            // In this branch, the cubic is put back only when a following object
                            // existed. When the cubic was the last object, it stays removed.
                            segs.add(segPos, seg);
                        }
                        break;
                    case PathObject.LINE_TO:
                        seg = segs.remove(segPos);
                        points = seg.getPoints();
                        if (segPos < segs.size()) {
                            PathObject next = segs.remove(segPos);
                            if (next != null && next.type == PathObject.LINE_TO) {
                                List<Point> ts = next.getPoints();
                                if (ts != null && !ts.isEmpty()) {
                                    Point f = points.get(0);
                                    Point t = ts.get(0);
                                    Point h = new Line(f, t).getCenter();
                                    segs.add(segPos, new QuadTo(h.x, h.y, t.x, t.y));
                                }
                            } else {
                                segs.add(segPos, next);
                            }
                        }
                        Point f = points.get(0);
                        // The start of the new quad is taken from the end point of the object
                        // before it. When there is no such object, it falls back to the node
                        // itself, which gives a degenerate quad.
                        if (segPos > 0) {
                            PathObject previous = segs.get(segPos - 1);
                            if (previous != null) {
                                List<Point> ts = previous.getPoints();
                                if (ts != null && !ts.isEmpty()) {
                                    f = ts.get(ts.size() - 1);
                                }
                            }
                        }
                        Point h = new Line(f, points.get(0)).getCenter();
                        segs.add(segPos, new QuadTo(h.x, h.y, points.get(0).x, points.get(0).y));
                        break;
                    case PathObject.MOVE_TO:
                    default:
                        break;
                }
            }
        }
        // This lookup runs after the lock on parts is released, so it sees the edited list.
        List<Point> moveable = getMoveablePoints();
        for (int i = 0; i < moveable.size(); i++) {
            Point p = moveable.get(i);
            if (point.x == p.x && point.y == p.y) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Toggles a node. A line node becomes a curve, in the same way as in convertToCurve. A quad or
     * cubic node becomes a corner, in the same way as in convertToAngle. reconstruct runs after
     * any match.
     */
    public synchronized void easyConvert(Point str) {
        synchronized (parts) {
            int partPos = -1;
            int segPos = -1;
            for (int i = 0; i < parts.size(); i++) {
                List<PathObject> segs = parts.get(i);
                for (int j = 0; j < segs.size(); j++) {
                    PathObject seg = segs.get(j);
                    List<Point> points = seg.getPoints();
                    if (points == null) continue;
                    for (Point p : points) {
                        if (p.x == str.x && p.y == str.y) {
                            segPos = j;
                            partPos = i;
                            break;
                        }
                    }
                    if (segPos != -1) {
                        break;
                    }
                }
                if (partPos != -1) {
                    break;
                }
            }
            if (partPos != -1 && segPos != -1) {
                List<PathObject> segs = parts.get(partPos);
                PathObject seg = segs.get(segPos);
                List<Point> points = null;

                switch (seg.type) {
                    case PathObject.LINE_TO:
                        seg = segs.remove(segPos);
                        points = seg.getPoints();
                        if (segPos < segs.size()) {
                            PathObject next = segs.remove(segPos);
                            if (next != null && next.type == PathObject.LINE_TO) {
                                List<Point> ts = next.getPoints();
                                if (ts != null && !ts.isEmpty()) {
                                    Point f = points.get(0);
                                    Point s = ts.get(0);
                                    Point m = new Line(f, s).getCenter();
                                    segs.add(segPos, new QuadTo(m.x, m.y, s.x, s.y));
                                }
                            } else {
                                segs.add(segPos, next);
                            }
                        }
                        Point f = points.get(0);
                        if (segPos > 0) {
                            PathObject previous = segs.get(segPos - 1);
                            if (previous != null) {
                                List<Point> ts = previous.getPoints();
                                if (ts != null && !ts.isEmpty()) {
                                    f = ts.get(ts.size() - 1);
                                }
                            }
                        }
                        Point h = new Line(f, points.get(0)).getCenter();
                        segs.add(segPos, new QuadTo(h.x, h.y, points.get(0).x, points.get(0).y));
                        break;
                    case PathObject.QUAD_TO:
                        seg = segs.remove(segPos);
                        points = seg.getPoints();
                        if (points == null || points.isEmpty()) break;
                        Point s = points.get(1);
                        if (segPos < segs.size()) {
                            PathObject next = segs.remove(segPos);
                            if (next != null && (next.type == PathObject.QUAD_TO || next.type == PathObject.CUBIC_TO)) {
                                List<Point> ts = next.getPoints();
                                if (ts != null && !ts.isEmpty()) {
                                    Point t = ts.get(ts.size() - 1);
                                    segs.add(segPos, new LineTo(t.x, t.y));
                                }
                            } else {
                                segs.add(segPos, next);
                            }
                        }
                        segs.add(segPos, new LineTo(s.x, s.y));
                        break;
                    case PathObject.CUBIC_TO:
                        seg = segs.remove(segPos);
                        points = seg.getPoints();
                        if (points == null || points.isEmpty()) break;
                        s = points.get(2);
                        if (segPos < segs.size()) {
                            PathObject next = segs.remove(segPos);
                            if (next != null && (next.type == PathObject.QUAD_TO || next.type == PathObject.CUBIC_TO)) {
                                List<Point> ts = next.getPoints();
                                if (ts != null && !ts.isEmpty()) {
                                    Point t = ts.get(ts.size() - 1);
                                    segs.add(segPos, new LineTo(t.x, t.y));
                                }
                            } else {
                                segs.add(segPos, next);
                            }
                        }
                        segs.add(segPos, new LineTo(s.x, s.y));
                        break;
                    case PathObject.MOVE_TO:
                    default:
                        break;
                }
                reconstruct();
            }
        }
    }

    /**
     * Deletes the node that is this exact Point instance. The match is by reference. nope holds
     * the index of the following object in the same part, or -1 when the matched object is the
     * last one.
     */
    public synchronized void delete(Point str) {
        synchronized (parts) {
            int partPos = -1;
            int segPos = -1;
            int nope = -1;
            for (int i = 0; i < parts.size(); i++) {
                List<PathObject> segs = parts.get(i);
                for (int j = 0; j < segs.size(); j++) {
                    PathObject seg = segs.get(j);
                    List<Point> points = seg.getPoints();
                    if (points == null) continue;
                    for (Point p : points) {
                        if (p == str) {
                            segPos = j;
                            partPos = i;
                            if (j <= segs.size() - 2) {
                                nope = j + 1;
                            }
                            break;
                        }
                    }
                    if (segPos != -1) {
                        break;
                    }
                }
                if (partPos != -1) {
                    break;
                }
            }
            if (partPos != -1 && segPos != -1) {
                List<PathObject> segs = parts.get(partPos);
                PathObject seg = segs.get(segPos);
                List<Point> points = null;

                switch (seg.type) {
                    // A line is dropped outright, so the path jumps straight from the previous
                    // node to the next one.
                    case PathObject.LINE_TO:
                        seg = segs.remove(segPos);
                        break;
                    case PathObject.QUAD_TO:
                        seg = segs.remove(segPos);
                        points = seg.getPoints();
                        if (points == null || points.isEmpty()) break;
                        Point s = points.get(0);
                        Point u = points.get(1);
                        // A quad is downgraded to a line only when its control point was deleted
                        // or it was the last object. Deleting its end point while a following
                        // object exists removes the quad entirely.
                        if (s == str || nope == -1) {
                            PathObject newSec = getLesserPathObject(seg);
                            if (newSec != null) segs.add(segPos, newSec);
                        }
                        break;
                    case PathObject.CUBIC_TO:
                        seg = segs.remove(segPos);
                        points = seg.getPoints();
                        if (points == null || points.isEmpty()) break;
                        s = points.get(0);
                        u = points.get(1);
                        Point v = points.get(2);
                        // A cubic is downgraded to a quad when a control point is deleted or it is
                        // the last object. Otherwise it is removed.
                        if (s == str || u == str || nope == -1) {
                            PathObject newSec = getLesserPathObject(seg);
                            if (newSec != null) segs.add(segPos, newSec);
                        }
                        break;
                    case PathObject.MOVE_TO:
                        // When a move is deleted, the next object is removed too and replaced by a
                        // move to that object's end point, so the subpath now starts there. When
                        // the move is the only object, the part is left empty.
                        seg = segs.remove(segPos);
                        if (nope != -1) {
                            seg = segs.remove(segPos);
                            points = seg.getPoints();
                            if (points == null || points.isEmpty()) break;
                            Point f = points.get(points.size() - 1);
                            segs.add(segPos, new MoveTo(f.x, f.y));
                        }
                        break;
                    default:
                        break;
                }
                reconstruct();
            }
        }
    }

    /**
     * Returns a version of seg with one order less. A line becomes a move to its first point. A
     * quad becomes a line to its end point. A cubic becomes a quad whose control point is the
     * midpoint of the two cubic controls; for controls (0,0) and (10,20) that is (5,10). Returns
     * null for any other type, for a null seg, or when seg has no points.
     */
    private PathObject getLesserPathObject(PathObject seg) {
        if (seg == null) return null;
        List<Point> points;
        switch (seg.type) {
            case PathObject.LINE_TO:
                points = seg.getPoints();
                if (points == null || points.isEmpty()) return null;
                return new MoveTo(points.get(0).x, points.get(0).y);
            case PathObject.QUAD_TO:
                points = seg.getPoints();
                if (points == null || points.isEmpty()) return null;
                return new LineTo(points.get(1).x, points.get(1).y);
            case PathObject.CUBIC_TO:
                points = seg.getPoints();
                if (points == null || points.isEmpty()) return null;
                Point s = points.get(0);
                Point t = points.get(1);
                Point h = new Line(s, t).getCenter();
                Point u = points.get(2);
                return new QuadTo(h.x, h.y, u.x, u.y);
            default:
                break;
        }
        return null;
    }

    /**
     * Writes runs of move, line, quad, cubic and close objects into a single <path d="...">
     * element. An arc, oval, rect or round rect first closes any open element, because each one
     * writes its own element through toSVG. After that, the next drawing command opens a new path
     * element.
     */
    public synchronized void toSVG(String id, BufferedWriter bw) throws IOException {
        synchronized (parts) {
            boolean wrote = false;
            for (List<PathObject> segs : parts) {
                for (PathObject p : segs) {
                    switch (p.type) {
                        case PathObject.ARC:
                            if (wrote) bw.write("\"/>\n");
                            wrote = false;
                            break;
                        case PathObject.OVAL:
                            if (wrote) bw.write("\"/>\n");
                            wrote = false;
                            break;
                        case PathObject.RECT:
                            if (wrote) bw.write("\"/>\n");
                            wrote = false;
                            break;
                        case PathObject.ROUND_RECT:
                            if (wrote) bw.write("\"/>\n");
                            wrote = false;
                            break;
                        // A close or move placed after earlier commands gets a separating space.
                        // Control then falls through to the check that opens the element.
                        case PathObject.CLOSE:
                        case PathObject.MOVE_TO:
                            if (wrote) bw.write(" ");
                        case PathObject.LINE_TO:
                        case PathObject.QUAD_TO:
                        case PathObject.CUBIC_TO:
                            if (!wrote) {
                                wrote = true;
                                // The id attribute is written only when id is not null, and it is
                                // repeated on every path element this call opens.
                                bw.write("<path " + (id != null ? ("id=\"" + id + "\" ") : "") + "d=" + '\"');
                            }
                            break;
                    }
                    // Every object writes its own text, whether it joins the current d attribute
                    // or stands as a separate element.
                    bw.write(p.toSVG());
                }
            }
            // Closes the last element if the final objects were drawing commands.
            if (wrote) bw.write("\"/>\n");
        }
    }
}
