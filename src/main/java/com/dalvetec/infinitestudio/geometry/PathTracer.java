/*
 * Keeps an android.graphics.Path together with a list of command records, so a shape can be read
 * back, edited handle by handle, saved and combined with others. Each drawing override appends a
 * PathObject record to parts before forwarding to Path; editing methods change the records, then
 * reconstruct replays them into a fresh tracer and copies it back with set. Records are also
 * turned into PathSegment lists of Line, QuadraticBezier and CubicBezier objects for closest-point
 * search, cutting and boolean operations, which rebuild paths through createPathFromSegments. Two
 * text formats, a binary format, SVG and EPS are written from the records.
 */
package com.dalvetec.infinitestudio.geometry;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Region;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.image.eps.EPSUtils;
import com.dalvetec.infinitestudio.sketchbook.BitmapManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.utils.UsefulMethods;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import static com.dalvetec.infinitestudio.sketchbook.GuideLines.TOUCH_SIZE;
import static com.dalvetec.infinitestudio.sketchbook.GuideLines.paint;
import static com.dalvetec.infinitestudio.sketchbook.GuideLines.snapPaint;

/**
 * Sorting compares only id. The overrides below keep parts and the native geometry in step: each
 * records its command, updates start, lastPoint or lastMove as needed, then calls the Path method.
 * Path calls that are not overridden here reach the native path with no record, so reconstruct,
 * save or set would not carry them.
 */
public class PathTracer extends Path implements Comparable<PathTracer> {

	/**
	 * Read only by compareTo; nothing in this class assigns it, so it stays 0 unless a caller sets
	 * it.
	 */
	public int id = 0;
	/**
	 * True when the next line, quad or cubic has no current subpath to extend. It is set after
	 * close, add*() shapes, addPath, reset and rewind, and it starts out true.
	 */
	private boolean start = true;
	/**
	 * One inner list per contour: moveTo, rMoveTo, each add* shape and addPath start a new list,
	 * while lineTo, quadTo, cubicTo, their relative forms and close append to the last list. The
	 * methods that iterate it mostly hold its monitor, which the synchronizedList wrapper needs
	 * for iteration. load(InputStream, ByteBuffer) assigns a plain ArrayList here.
	 */
	public List<List<PathObject>> parts = Collections.synchronizedList(new ArrayList<List<PathObject>>());
	/**
	 * Current pen position in absolute coordinates. The relative r*To overrides add their offsets
	 * to it so their records hold absolute points. moveTo, lineTo, quadTo, cubicTo and close
	 * replace it with a new Point rather than changing it; transform and reset leave it as it was.
	 */
	private Point lastPoint = new Point(0, 0);
	/**
	 * Point of the latest moveTo or rMoveTo; close copies it into lastPoint because a closed
	 * contour ends where it began.
	 */
	private Point lastMove = new Point(0, 0);
	
	/**
	 * Operation codes for booleanOp, whose switch uses the same values 0 to 3 as literals.
	 */
	public static final int INTERSECT = 0;
	public static final int UNION = 1;
	public static final int DIFFERENCE = 2;
	public static final int XOR = 3;

	/**
	 * Direction codes kept in the data of Oval, Rect and RoundRect records. createPathFromString
	 * maps a stored 0 back to Direction.CW and any other value to Direction.CCW.
	 */
	private static final float CW = 0;
	private static final float CCW = 1;
	
	public PathTracer() {
		super();
	}
	
	/**
	 * Reads the line format written by save(FileWriter): one command per line until a line
	 * starting with END-PATH or the end of the reader. The line argument is overwritten by the
	 * first read, so the caller's current line is never parsed. Each command goes through the
	 * overrides, so parts and the native path are built together; a line with too few tokens or an
	 * unparsable number is skipped and reading goes on.
	 */
	public PathTracer(String line, BufferedReader reader) throws IOException{
		while((line = reader.readLine()) != null && !line.startsWith("END-PATH")){
			if(line.startsWith("M: ")){
				// For "M: 10.0 20.0" the split gives ["", "10.0 20.0"], and splitting the second
				// element on a space gives the x and y text. A double space between the numbers
				// makes an empty token, whose parse fails, so that line is dropped.
				String[] toks = line.split("M: ");
				if(toks.length > 1){
					String str = toks[1].trim();
					toks = str.split(" ");
					if(toks.length > 1){
						String x = toks[0].trim();
						String y = toks[1].trim();
						// A NumberFormatException from either coordinate is caught and ignored, so
						// the command adds neither a record nor native geometry.
						try{
							moveTo(Float.parseFloat(x), Float.parseFloat(y));
						}catch(Exception e){
							
						}
					}
				}
			}else if(line.startsWith("L: ")){
				String[] toks = line.split("L: ");
				if(toks.length > 1){
					String str = toks[1].trim();
					toks = str.split(" ");
					if(toks.length > 1){
						String x = toks[0].trim();
						String y = toks[1].trim();
						try{
							lineTo(Float.parseFloat(x), Float.parseFloat(y));
						}catch(Exception e){
							
						}
					}
				}
			}else if(line.startsWith("Q: ")){
				String[] toks = line.split("Q: ");
				if(toks.length > 1){
					String str = toks[1].trim();
					toks = str.split(" ");
					// Four tokens: control x and y, then end x and y, the order
					// QuadTo.save(FileWriter) writes.
					if(toks.length > 3){
						String x0 = toks[0].trim();
						String y0 = toks[1].trim();
						String x1 = toks[2].trim();
						String y1 = toks[3].trim();
						try{
							quadTo(Float.parseFloat(x0), Float.parseFloat(y0), Float.parseFloat(x1), Float.parseFloat(y1));
						}catch(Exception e){
							
						}
					}
				}
			}else if(line.startsWith("C: ")){
				String[] toks = line.split("C: ");
				if(toks.length > 1){
					String str = toks[1].trim();
					toks = str.split(" ");
					// Six tokens: both control points, then the end point, in
					// CubicTo.save(FileWriter) order.
					if(toks.length > 5){
						String x0 = toks[0].trim();
						String y0 = toks[1].trim();
						String x1 = toks[2].trim();
						String y1 = toks[3].trim();
						String x2 = toks[4].trim();
						String y2 = toks[5].trim();
						try{
							cubicTo(Float.parseFloat(x0), Float.parseFloat(y0), Float.parseFloat(x1), Float.parseFloat(y1), Float.parseFloat(x2), Float.parseFloat(y2));
						}catch(Exception e){
							
						}
					}
				}
			}else if(line.startsWith("V")){
				close();
			}
		}
	}

	/**
	 * The parameter start hides the field, hence this.start. The arc gets a record list of its
	 * own, and start is set so a following lineTo, quadTo or cubicTo opens a new contour at the
	 * origin instead of extending the arc.
	 */
	@Override
	public synchronized void addArc(RectF oval, float start, float sweep) {
		List<PathObject> path = new ArrayList<PathObject>();
		path.add(new Arc(oval, start, sweep));
		synchronized(parts) {
			parts.add(path);
		}
		this.start = true;
		super.addArc(oval, start, sweep);
	}

	@Override
	public synchronized void addCircle(float x, float y, float radius, Direction dir) {
		// Direction is an enum, so compareTo returns 0 only for CW itself; every other direction
		// is stored as CCW (1).
		float orientation = CCW;
		if(dir.compareTo(Direction.CW) == 0){
			orientation = CW;
		}
		List<PathObject> path = new ArrayList<PathObject>();
		// The circle is stored as its bounding oval, so the record is an Oval and saves and
		// exports like one. Example: center (10, 10), radius 5 gives RectF(5, 5, 15, 15).
		RectF oval = new RectF(x - radius, y - radius, x + radius, y + radius);
		path.add(new Oval(oval, orientation));
		synchronized(parts) {
			parts.add(path);
		}
		this.start = true;
		super.addCircle(x, y, radius, dir);
	}

	@Override
	public synchronized void addOval(RectF oval, Direction dir) {
		float orientation = CCW;
		if(dir.compareTo(Direction.CW) == 0){
			orientation = CW;
		}
		List<PathObject> path = new ArrayList<PathObject>();
		// The record keeps the caller's RectF object, not a copy; transform later calls set on it,
		// so transforming the path also changes that RectF.
		path.add(new Oval(oval, orientation));
		synchronized(parts) {
			parts.add(path);
		}
		this.start = true;
		super.addOval(oval, dir);
	}

	@Override
	public synchronized void addRect(RectF rect, Direction dir) {
		float orientation = CCW;
		if(dir.compareTo(Direction.CW) == 0){
			orientation = CW;
		}
		List<PathObject> path = new ArrayList<PathObject>();
		// Like addOval, the record holds the caller's RectF itself, which transform later rewrites
		// in place.
		path.add(new Rect(rect, orientation));
		synchronized(parts) {
			parts.add(path);
		}
		this.start = true;
		// Calling the float overload through super runs Path's own method, not this class's float
		// addRect, so only the one record made above is added.
		super.addRect(rect.left, rect.top, rect.right, rect.bottom, dir);
	}

	@Override
	public synchronized void addRect(float left, float top, float right, float bottom, Direction dir) {
		float orientation = CCW;
		if(dir.compareTo(Direction.CW) == 0){
			orientation = CW;
		}
		List<PathObject> path = new ArrayList<PathObject>();
		// This constructor copies the four floats into a new RectF, unlike the RectF overload
		// above.
		path.add(new Rect(left, top, right, bottom, orientation));
		synchronized(parts) {
			parts.add(path);
		}
		this.start = true;
		super.addRect(left, top, right, bottom, dir);
	}

	@Override
	public synchronized void addRoundRect(RectF rect, float[] radii, Direction dir) {
		float orientation = CCW;
		if(dir.compareTo(Direction.CW) == 0){
			orientation = CW;
		}
		List<PathObject> path = new ArrayList<PathObject>();
		// The radii array is stored by reference; RoundRect.transform writes scaled values back
		// into it, so the caller's array changes with the path.
		path.add(new RoundRect(rect, radii, orientation));
		synchronized(parts) {
			parts.add(path);
		}
		this.start = true;
		super.addRoundRect(rect, radii, dir);
	}

	@Override
	public synchronized void addRoundRect(RectF rect, float rx, float ry, Direction dir) {
		float orientation = CCW;
		if(dir.compareTo(Direction.CW) == 0){
			orientation = CW;
		}
		List<PathObject> path = new ArrayList<PathObject>();
		// The single rx, ry pair is expanded into eight radii, the same pair for every corner.
		path.add(new RoundRect(rect, rx, ry, orientation));
		synchronized(parts) {
			parts.add(path);
		}
		this.start = true;
		super.addRoundRect(rect, rx, ry, dir);
	}

	/**
	 * Each moveTo opens a new record list, even right after another moveTo, so consecutive moves
	 * leave lists holding a lone MoveTo. It also marks the contour start in lastMove for close.
	 */
	@Override
	public synchronized void moveTo(float x, float y) {
		List<PathObject> path = new ArrayList<PathObject>();
		path.add(new MoveTo(x, y));
		synchronized(parts) {
			parts.add(path);
		}
		this.start = false;
		this.lastPoint = new Point(x, y);
		this.lastMove = new Point(x, y);
		super.moveTo(x, y);
	}

	@Override
	public synchronized void lineTo(float x, float y) {
		// When no contour is open (start is true), the segment is anchored at the origin first,
		// and moveTo(0, 0) moves the native pen there too, so the records and the native path
		// begin at the same place.
		synchronized(parts) {
			if(start){
				List<PathObject> path = new ArrayList<PathObject>();
				path.add(new MoveTo(0, 0));
				parts.add(path);
				this.moveTo(0, 0);
			}
			if(!parts.isEmpty()){
				parts.get(parts.size() - 1).add(new LineTo(x, y));
			}
			this.start = false;
			// lastPoint becomes the line's end, the base for a following relative call.
			this.lastPoint = new Point(x, y);
			super.lineTo(x, y);
		}
	}

	@Override
	public synchronized void quadTo(float x0, float y0, float x1, float y1) {
		synchronized(parts) {
			if(start){
				List<PathObject> path = new ArrayList<PathObject>();
				path.add(new MoveTo(0, 0));
				parts.add(path);
				this.moveTo(0, 0);
			}
			// The curve joins the latest record list: the contour opened by the last move or by
			// the origin anchor above.
			parts.get(parts.size() - 1).add(new QuadTo(x0, y0, x1, y1));
			this.start = false;
			// The pen ends at the curve's end point, not at its control point.
			this.lastPoint = new Point(x1, y1);
			super.quadTo(x0, y0, x1, y1);
		}
	}

	@Override
	public synchronized void cubicTo(float x0, float y0, float x1, float y1, float x2, float y2) {
		synchronized(parts) {
			if(start){
				List<PathObject> path = new ArrayList<PathObject>();
				path.add(new MoveTo(0, 0));
				parts.add(path);
				this.moveTo(0, 0);
			}
			parts.get(parts.size() - 1).add(new CubicTo(x0, y0, x1, y1, x2, y2));
			this.start = false;
			this.lastPoint = new Point(x2, y2);
			super.cubicTo(x0, y0, x1, y1, x2, y2);
		}
	}

	@Override
	public synchronized void close() {
		synchronized(parts) {
			if(parts.isEmpty()){
				return;
			}
			parts.get(parts.size() - 1).add(new Close());
			this.start = true;
			this.lastPoint = new Point(lastMove.x, lastMove.y);
			super.close();
		}
	}

	/**
	 * The offsets are added to lastPoint to store an absolute MoveTo. Example: with the pen at
	 * (10, 5), rMoveTo(3, -2) records MoveTo(13, 3) and makes (13, 3) both the pen and the contour
	 * start.
	 */
	@Override
	public synchronized void rMoveTo(float x, float y) {
		Point point = getPreviousPoint();
		List<PathObject> path = new ArrayList<PathObject>();
		path.add(new MoveTo(point.x + x, point.y + y));
		synchronized(parts) {
			parts.add(path);
		}
		this.start = false;
		this.lastPoint = new Point(point.x + x, point.y + y);
		this.lastMove = new Point(point.x + x, point.y + y);
		super.rMoveTo(x, y);
	}

	/**
	 * The end is stored in absolute form, pen plus offset. Unlike lineTo, start is not checked, so
	 * after a close or a shape the line is appended to the latest record list with no origin
	 * anchor.
	 */
	@Override
	public synchronized void rLineTo(float x, float y) {
		synchronized(parts) {
			Point point = getPreviousPoint();
			if(!parts.isEmpty()){
				parts.get(parts.size() - 1).add(new LineTo(point.x + x, point.y + y));
			}
			this.start = false;
			this.lastPoint = new Point(point.x + x, point.y + y);
			super.rLineTo(x, y);
		}
	}

	/**
	 * Both the control and the end are offsets from the same starting pen position, as in
	 * Path.rQuadTo. Example: pen at (10, 10), rQuadTo(5, 0, 10, 10) records QuadTo(15, 10, 20,
	 * 20).
	 */
	@Override
	public synchronized void rQuadTo(float dx1, float dy1, float dx2, float dy2) {
		synchronized(parts) {
			Point point = getPreviousPoint();
			if(!parts.isEmpty()){
				parts.get(parts.size() - 1).add(new QuadTo(point.x + dx1, point.y + dy1, point.x + dx2, point.y + dy2));
			}
			this.start = false;
			this.lastPoint = new Point(point.x + dx2, point.y + dy2);
			super.rQuadTo(dx1, dy1, dx2, dy2);
		}
	}

	/**
	 * All three points are offsets from the pen position at the call, so the record holds pen plus
	 * each offset; the pen then moves to the third one.
	 */
	@Override
	public synchronized void rCubicTo(float dx1, float dy1, float dx2, float dy2, float dx3, float dy3) {
		synchronized(parts) {
			Point point = getPreviousPoint();
			if(!parts.isEmpty()){
				parts.get(parts.size() - 1).add(new CubicTo(point.x + dx1, point.y + dy1, point.x + dx2, point.y + dy2, point.x + dx3, point.y + dy3));
			}
			this.start = false;
			this.lastPoint = new Point(point.x + dx3, point.y + dy3);
			super.rCubicTo(dx1, dy1, dx2, dy2, dx3, dy3);
		}
	}

	/**
	 * Returns the stored Point itself. Drawing calls replace the field with a new Point instead of
	 * changing it, so a caller's reference keeps its value.
	 */
	public synchronized Point getPreviousPoint(){
		return lastPoint;
	}

	@Override
	public synchronized void transform(Matrix matrix) {
		synchronized(parts) {
			// The loop variable parts hides the field; this.parts is the list being walked.
			for(List<PathObject> parts: this.parts){
				for(PathObject obj: parts){
					obj.transform(matrix);
				}
			}
			super.transform(matrix);
		}
	}

	@Override
	public synchronized void rewind() {
		synchronized(parts) {
			this.parts.clear();
			this.start = true;
			super.rewind();
		}
	}

	@Override
	public synchronized void reset() {
		synchronized(parts) {
			this.parts.clear();
			this.start = true;
			super.reset();
		}
	}

	/**
	 * Fills path with transformed copies of this tracer's records and with the transformed native
	 * geometry, leaving this tracer unchanged. path.rewind() runs first so the destination's old
	 * records are dropped; only this tracer's list is locked, not the destination's.
	 */
	public synchronized void transform(Matrix matrix, PathTracer path) {
		synchronized(parts) {
			path.rewind();
			for(List<PathObject> parts: this.parts){
				path.parts.add(new ArrayList<PathObject>());
				for(PathObject obj: parts){
					PathObject copy = obj.copy();
					copy.transform(matrix);
					path.parts.get(path.parts.size() - 1).add(copy);
				}
			}
			super.transform(matrix, path);
		}
	}

	/**
	 * Goes through transform(Matrix), so the records and the native path move together. Example:
	 * translate(5, -3) turns MoveTo(0, 0) into MoveTo(5, -3).
	 */
	public void translate(float dx, float dy){
		Matrix matrix = new Matrix();
		matrix.setTranslate(dx, dy);
		transform(matrix);
	}

	/**
	 * All records of the source are copied into one new list, so the source's contour boundaries
	 * survive only as MoveTo and Close records inside it; the copies keep later edits to either
	 * path apart. start is set so the next segment opens a new contour.
	 */
	public synchronized void addPath(PathTracer path) {
		synchronized(parts) {
			List<PathObject> pathSegment = new ArrayList<>();
			for (List<PathObject> parts : path.parts) {
				for (PathObject obj : parts) {
					pathSegment.add(obj.copy());
				}
			}
			this.parts.add(pathSegment);
			this.start = true;
			super.addPath(path);
		}
	}

	/**
	 * Replays the source's records through this tracer's own drawing calls, so records and native
	 * geometry grow together. Only move, line, quad and cubic records are replayed; Close and
	 * shape records are skipped. With exludeMoves true the segments continue the current contour,
	 * though a segment arriving while start is true still first moves to the origin.
	 */
	public synchronized void addToPath(PathTracer path, boolean exludeMoves){
		synchronized(parts) {
			for (List<PathObject> parts: path.parts) {
				for (PathObject obj: parts) {
					float[] data = obj.getData();
					switch (obj.type) {
                        case PathObject.MOVE_TO:
                            if(!exludeMoves) {
                                moveTo(data[0], data[1]);
                            }
                            break;
                        case PathObject.LINE_TO:
                            lineTo(data[0], data[1]);
                            break;
                        case PathObject.QUAD_TO:
                            quadTo(data[0], data[1], data[2], data[3]);
                            break;
                        case PathObject.CUBIC_TO:
                            cubicTo(data[0], data[1], data[2], data[3], data[4], data[5]);
                            break;
                    }
				}
			}
		}
	}

	//Joins the given path with a straight line and appends it without its moves
	public synchronized void linearConcat(PathTracer path) {
		synchronized(parts) {
			if (path.parts.isEmpty() || path.parts.get(0).isEmpty()) {
				return;
			}
			// The line runs from the current pen to the start of the other path's first list,
			// which getStart reports as (0, 0) when that list does not begin with a MoveTo. start
			// is cleared first so the line extends the current contour even after a close instead
			// of jumping to the origin.
			Point endPoint = getStart(path.parts.get(0));
			start = false;
			// endPoint is null only for an empty first list, which the check above already
			// returned on.
			if (endPoint != null) {
				lineTo(endPoint.x, endPoint.y);
				addToPath(path, true);
			}
		}
	}

	public synchronized void cubicConcat(PathTracer path){
		synchronized(parts) {
			if (path.parts.isEmpty() || parts.isEmpty()) {
				return;
			}
			List<PathObject> self = parts.get(parts.size() - 1);
			getPoint(self, getPoints() - 1);
			getEnd(self, true);
			getStart(path.parts.get(0));
			getPoint(path.parts.get(0), 2);
		}
	}

	/**
	 * Counts handles per object type: quad as 2 and cubic as 3. getPoint indexes handles with
	 * these same counts, so both must change together.
	 */
	public synchronized int getPoints(){
		// Example: MoveTo, LineTo, QuadTo, Close counts 1 + 1 + 2 + 1 = 5. The count covers all
		// record lists, while getPoint indexes a single list, so the two line up only for a path
		// with one list. Shape records add nothing.
		synchronized(parts) {
			int points = 0;
			for (List<PathObject> list : parts) {
				for (PathObject obj : list) {
					switch (obj.type) {
						case PathObject.MOVE_TO:
							points++;
							break;
						case PathObject.LINE_TO:
							points++;
							break;
						case PathObject.QUAD_TO:
							points += 2;
							break;
						case PathObject.CUBIC_TO:
							points += 3;
							break;
						// Close counts as one handle, the one getPoint answers with the contour
						// start.
						case PathObject.CLOSE:
							points++;
							break;
					}
				}
			}
			return points;
		}
	}

	/**
	 * Walks one record list counting handles in getPoints order and returns a new Point with the
	 * coordinates of the requested one. Example: [MoveTo(0,0), QuadTo(5,5,10,0)] gives (0,0) for
	 * 0, (5,5) for 1, (10,0) for 2 and null for 3. Negative or too large handles and an empty list
	 * give null; shape records count nothing. The parameter parts hides the field.
	 */
	public synchronized Point getPoint(List<PathObject> parts, int handle){
		if (!parts.isEmpty()) {
			int segment = 0;
			for (PathObject obj : parts) {
				float[] data = obj.getData();
				switch (obj.type){
					case PathObject.MOVE_TO:
						if (segment == handle) {
							return new Point(data[0], data[1]);
						}
						segment++;
						break;
					case PathObject.LINE_TO:
						if (segment == handle) {
							return new Point(data[0], data[1]);
						}
						segment++;
						break;
					case PathObject.QUAD_TO:
						if (segment == handle) {
							return new Point(data[0], data[1]);
						}
						segment++;
						if (segment == handle) {
							return new Point(data[2], data[3]);
						}
						segment++;
						break;
					case PathObject.CUBIC_TO:
						if (segment == handle) {
							return new Point(data[0], data[1]);
						}
						segment++;
						if (segment == handle) {
							return new Point(data[2], data[3]);
						}
						segment++;
						if (segment == handle) {
							return new Point(data[4], data[5]);
						}
						segment++;
						break;
					case PathObject.CLOSE:
						if (segment == handle) {
							return getStart(parts);
						}
						segment++;
						break;
				}
			}
		}
		return null;
	}

	/**
	 * The start is the first record's point when it is a MoveTo, and (0, 0) otherwise, the same
	 * origin lineTo anchors to when no contour is open. An empty list gives null.
	 */
	public Point getStart(List<PathObject> list){
		if(!list.isEmpty()){
			PathObject first = list.get(0);
			float[] data = first.getData();
			if(first.type == PathObject.MOVE_TO){
				return new Point(data[0], data[1]);
			}else{
				return new Point(0, 0);
			}
		}
		return null;
	}

	/**
	 * Only the last record list is used; see getEnd for the flag. null when there are no records.
	 */
	public synchronized Point getEndPoint(boolean ignoreClose){
		synchronized(parts) {
			if (parts.isEmpty()) {
				return null;
			}
			return getEnd(parts.get(parts.size() - 1), ignoreClose);
		}
	}

	/**
	 * Start of the last record list, which is the latest contour and not necessarily the first one
	 * drawn.
	 */
	public synchronized Point getStartPoint(){
		synchronized(parts) {
			if (parts.isEmpty()) {
				return null;
			}
			return getStart(parts.get(parts.size() - 1));
		}
	}

	public synchronized boolean isClosed(){
		synchronized(parts) {
			if (parts.isEmpty()) {
				return false;
			}
			List<PathObject> objects = parts.get(parts.size() - 1);
			PathObject last = objects.get(objects.size() - 1);
			return last.type == PathObject.CLOSE;
		}
	}

	/**
	 * Drops a trailing Close from the last list and rebuilds the native path from the records with
	 * reconstruct, which also clears start so a later segment extends the contour. It needs at
	 * least one record.
	 */
	public synchronized void unClose(){
		synchronized(parts) {
			List<PathObject> objects = parts.get(parts.size() - 1);
			PathObject last = objects.get(objects.size() - 1);
			if(last.type == PathObject.CLOSE) {
				objects.remove(objects.size() - 1);
			}
			reconstruct();
		}
	}

	/**
	 * With ignoreClose false, trailing Close records are stepped over backwards to reach the last
	 * drawn point; with it true, a final Close answers with the contour start. Example:
	 * [MoveTo(0,0), LineTo(10,0), Close] gives (10, 0) for false and (0, 0) for true. A quad ends
	 * at data[2..3], a cubic at data[4..5]; shape records and an empty list give null.
	 */
	public Point getEnd(List<PathObject> list, boolean ignoreClose){
		if(!list.isEmpty()){
			PathObject first = list.get(list.size() - 1);
			if(!ignoreClose) {
				int index = list.size() - 2;
				while(first.type == PathObject.CLOSE && index >= 0) {
					first = list.get(index);
					index--;
				}
			}
			float[] data = first.getData();
			int type = first.type;
			// Reached when the list holds only Close records or ignoreClose is true, making the
			// end the contour start.
			if(type == PathObject.CLOSE){
				return getStart(list);
			}else if(type == PathObject.MOVE_TO){
				return new Point(data[0], data[1]);
			}else if(type == PathObject.LINE_TO){
				return new Point(data[0], data[1]);
			}else if(type == PathObject.QUAD_TO){
				return new Point(data[2], data[3]);
			}else if(type == PathObject.CUBIC_TO){
				return new Point(data[4], data[5]);
			}
		}
		return null;
	}

	/**
	 * Rasterizes the path into a Region clipped to bounds and returns the integer box of the
	 * covered area. The bounds are cast to int, which drops fractions toward zero, so RectF(0.9,
	 * 0.9, 10.9, 10.9) clips to (0, 0, 10, 10). Nothing covered gives an empty Rect.
	 */
	public android.graphics.Rect computeBoundsByRegion(RectF bounds){
		Region region = new Region();
		region.set((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom);
		region.setPath(this, region);
		return region.getBounds();
	}

	/**
	 * Copies path into this tracer: each record is deep-copied into a list of the same shape, and
	 * super.set copies the native geometry. null is ignored. start, lastPoint and lastMove are not
	 * copied, so they keep this tracer's values. Locks this tracer, its parts, then the source
	 * tracer's monitor.
	 */
	public synchronized void set(PathTracer path){
		if(path == null){
			return;
		}
		synchronized(parts) {
			synchronized (path) {
				this.parts.clear();
				for (List<PathObject> parts : path.parts) {
					this.parts.add(new ArrayList<PathObject>());
					for (PathObject obj : parts) {
						this.parts.get(this.parts.size() - 1).add(obj.copy());
					}
				}
				super.set(path);
			}
		}
	}

	public static synchronized void save(Context context, PathTracer path, String file) throws IOException{
		FileOutputStream out = FileManager.getFileOutputStream(FileManager.getShapesPath(), (file + (file.endsWith(".path") ? "" : ".path")));
		FileWriter fw = new FileWriter(out.getFD() );
		BufferedWriter bufOut = new BufferedWriter( fw );
		// An empty path writes nothing.
		if(!path.parts.isEmpty()){
			for(List<PathObject> parts: path.parts){
				for(PathObject obj: parts){
					bufOut.write("@");
					bufOut.write(Integer.toString(obj.type));
					float[] data = obj.getData();
					for(Float f : data) {
						bufOut.write(":");
						bufOut.write(Float.toString(f));
					}
				}
			}
			bufOut.flush();
			bufOut.close();
			fw.close();
			out.flush();
			out.close();
		}
	}
	
	/**
	 * Same text as the static save and toString, written into the caller's writer, which is
	 * neither flushed nor closed here.
	 */
	public synchronized void save(BufferedWriter writer) throws IOException{
		synchronized(parts) {
			if (!parts.isEmpty()) {
				for (List<PathObject> parts : this.parts) {
					for (PathObject obj : parts) {
						writer.write("@");
						writer.write(Integer.toString(obj.type));
						float[] data = obj.getData();
						for (Float f : data) {
							writer.write(":");
							writer.write(Float.toString(f));
						}
					}
				}
			}
		}
	}

    /**
     * Reads a .path file from the shapes folder, appending the extension when missing, byte by
     * byte into a buffer sized to the file. The bytes are decoded with the platform's default
     * charset and parsed by createPathFromString, and the result replaces dest's records and
     * geometry through set.
     */
    public static synchronized void load(Context context, PathTracer dest, String filename) throws IOException {
        if (!filename.endsWith(".path")) filename += ".path";
        FileInputStream fis = FileManager.getFileInputStream(FileManager.getShapesPath(), filename);
        BufferedInputStream bis = new BufferedInputStream(fis);
        ByteBuffer buf = ByteBuffer.wrap(new byte[(int)fis.getChannel().size()]);
        int i = 0;
        while (i != -1) {
            i = bis.read();
            if (i != -1) {
                buf.put((byte)i);
            }
        }
        PathTracer pt = PathTracer.createPathFromString(new String(buf.array()));
        dest.set(pt);
        bis.close();
        fis.close();
    }

    /**
     * Reads the binary .shape format: a leading 4-byte int is read and not kept, then
     * load(InputStream, ByteBuffer) parses list counts and records into a new tracer that is
     * copied into dest. An empty file returns with dest unchanged.
     */
    public static synchronized void load2(Context context, PathTracer dest, String filename) throws IOException {
        if (!filename.endsWith(".shape")) filename += ".shape";
        FileInputStream fis = FileManager.getFileInputStream(FileManager.getShapesPath(), filename);
        BufferedInputStream bis = new BufferedInputStream(fis);
        fis.getChannel().size();
        ByteBuffer bb = ByteBuffer.wrap(new byte[4]);
        int i = bis.read();
        bb.put((byte) i);
        if (i == -1) return;
        i = 1;
        // i counts bytes already put; three more reads fill the four-byte header.
        while (i < 4) {
            i++;
            bb.put((byte) bis.read());
        }
        ((Buffer) bb).rewind();
        bb.getInt();
        ((Buffer) bb).rewind();
        PathTracer pt = new PathTracer();
        // load needs a 4-byte buffer at position 0 and reuses it for every int it reads.
        pt.load(bis, ByteBuffer.allocate(4));
        dest.set(pt);
        bis.close();
        fis.close();
    }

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
     * Same text as the instance toString, for any tracer; this one holds the class lock rather
     * than the tracer's or its list's.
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
     * Tells whether a handle is the end point of a line or curve. The match is by object identity,
     * so str must be one of the live Points from getMoveablePoints; a new Point with equal
     * coordinates never matches. A quad's control or a cubic's controls give false, as does a
     * move; Close and shape records have no points and are passed over.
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
                        if (str == p) {
                            switch (seg.type) {
                                case PathObject.LINE_TO:
                                    return true;
                                case PathObject.QUAD_TO:
                                    List<Point> sp = seg.getPoints();
                                    if (sp == null || sp.isEmpty()) return false;
                                    // getPoints of a quad is [control, end], so index 1 is its
                                    // end.
                                    return (str == sp.get(1)) ? true : false;
                                case PathObject.CUBIC_TO:
                                    sp = seg.getPoints();
                                    if (sp == null || sp.isEmpty()) return false;
                                    // getPoints of a cubic is [control1, control2, end]; index 2
                                    // is the end.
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
            // Finds the first record holding a point with the same coordinates as str; unlike
            // isConvertable this compares values, so any Point at that spot works. A control point
            // selects its curve just as its end point does.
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
                    // The breaks at each level leave the point, record and list loops together at
                    // the first match.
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

                // Curve cases: the curve becomes a LineTo to its own end, and a following quad or
                // cubic becomes a LineTo to its end; another following record is put back
                // unchanged. The next record is inserted first, then the new line at the same
                // index, which keeps order. Example: [MoveTo(0,0), QuadTo(5,5,10,0),
                // QuadTo(15,5,20,0)] at (10, 0) becomes [MoveTo(0,0), LineTo(10,0), LineTo(20,0)].
                switch (seg.type) {
                    // For a line, the following record is replaced by a LineTo to its last point
                    // whatever its type, and the line itself goes back in front of it.
                    case PathObject.LINE_TO:
                        seg = segs.remove(segPos);
                        points = seg.getPoints();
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
                // Rebuilds the native path from the edited records; Points taken earlier from
                // getMoveablePoints no longer belong to the rebuilt records.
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

                // Curve cases: when the record after the curve is a LineTo, that line becomes a
                // QuadTo to the same end whose control is the center of the segment from the
                // curve's first control point to that end; the curve itself goes back before it
                // unchanged. A following record of any other type is put back as it was.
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
                        }
                        segs.add(segPos, seg);
                        break;
                    // A line becomes a QuadTo with the same end and its control at the center
                    // between the previous record's last point and that end; with no record before
                    // it, its own end is used for both. A following LineTo becomes a QuadTo too,
                    // its control at the center of this line's end and the next line's end.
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
                        // segs.get(segPos - 1) is still the record before the removed line,
                        // because removing at segPos shifts nothing in front of it.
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
                reconstruct();
            }
        }
        // The point is looked up by coordinates in a fresh handle list, because a line turned into
        // a quad gains a control handle and shifts later indexes. -1 when no handle sits there.
        // This runs whether or not anything was converted.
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
     * Toggles the segment at the point found by coordinates: a line becomes a QuadTo as in
     * convertToCurve, and a quad or cubic becomes a LineTo to its end as in convertToAngle, with
     * the following segment changed the same way when its type matches. Move, Close and shape
     * records are left alone.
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
     * Removes the handle that is, by identity, the given Point, so str must come from
     * getMoveablePoints. nope is the index of the record after the match, or -1 when the match is
     * the last record of its list.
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
                    // A line is deleted with its end, so the contour runs straight from the
                    // previous end into the next segment.
                    case PathObject.LINE_TO:
                        seg = segs.remove(segPos);
                        break;
                    // A quad is dropped and replaced by getLesserPathObject, a LineTo to its end,
                    // when its control was picked or it was the last record. Picking the end of a
                    // quad that has a record after it removes the segment entirely.
                    case PathObject.QUAD_TO:
                        seg = segs.remove(segPos);
                        points = seg.getPoints();
                        if (points == null || points.isEmpty()) break;
                        Point s = points.get(0);
                        Point u = points.get(1);
                        if (s == str || nope == -1) {
                            PathObject newSec = getLesserPathObject(seg);
                            if (newSec != null) segs.add(segPos, newSec);
                        }
                        break;
                    // A cubic is replaced by its lesser QuadTo when either control was picked or
                    // it was the last record; picking the end of a cubic followed by another
                    // record removes it.
                    case PathObject.CUBIC_TO:
                        seg = segs.remove(segPos);
                        points = seg.getPoints();
                        if (points == null || points.isEmpty()) break;
                        s = points.get(0);
                        u = points.get(1);
                        Point v = points.get(2);
                        if (s == str || u == str || nope == -1) {
                            PathObject newSec = getLesserPathObject(seg);
                            if (newSec != null) segs.add(segPos, newSec);
                        }
                        break;
                    // Deleting a move also removes the next record and starts the contour with a
                    // MoveTo at that record's last point. Example: [MoveTo(0,0), LineTo(10,0),
                    // LineTo(10,10)] deleting (0,0) gives [MoveTo(10,0), LineTo(10,10)].
                    case PathObject.MOVE_TO:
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
                // reconstruct rebuilds the records as copies, so the caller's Point no longer
                // belongs to this path.
                reconstruct();
            }
        }
    }

    /**
     * Lowers a segment by one degree: a line becomes a MoveTo to its end, a quad a LineTo to its
     * end, and a cubic a QuadTo with the same end whose control is the center of its two old
     * controls. Other records and records without points give null.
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
     * Writes the path as SVG: consecutive move, line, quad, cubic and close records share one
     * <path> element whose d attribute is their toSVG text, while a shape record ends any open
     * element and writes its own. id, when given, goes on every <path> element opened. Example:
     * MoveTo(0,0), LineTo(10,0), Close with id a writes <path id="a" d="M0.0,0.0L10.0,0.0 Z"/>.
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
                        // CLOSE and MOVE_TO put a space before their command when an element is
                        // open, then fall through to open one when none is; line and curve
                        // commands follow the previous text directly, their letter acting as the
                        // separator.
                        case PathObject.CLOSE:
                        case PathObject.MOVE_TO:
                            if (wrote) bw.write(" ");
                        case PathObject.LINE_TO:
                        case PathObject.QUAD_TO:
                        case PathObject.CUBIC_TO:
                            if (!wrote) {
                                wrote = true;
                                bw.write("<path " + (id != null ? ("id=\"" + id + "\" ") : "") + "d=" + '\"');
                            }
                            break;
                    }
                    bw.write(p.toSVG());
                }
            }
            if (wrote) bw.write("\"/>\n");
        }
    }

	public static PathTracer createPathFromString(String s) {
		PathTracer tracer = new PathTracer();
		char[] array1 = s.toCharArray();
		int offset1 = 0;
		int eat1 = 0;
		boolean inString1 = false;

		// split into commands at '@' outside of quotes
		List<String> splits = new ArrayList<String>();
		for(char c : array1) {
			// eat1 counts characters read so far, so eat1 - 1 is the index of the @ being handled
			// and the substring stops just before it.
			eat1++;
			if(c == '"') {
				// A double quote toggles quoted mode, in which @ and : are not separators; the
				// quotes stay in the text.
				inString1 = !inString1;
			} else if(c == '@' && !inString1) {
				splits.add(s.substring(offset1, eat1 - 1));
				offset1 = eat1;
			}
		}

		// The text after the last @ is the final command; it is empty when the input ends with @
		// and is then skipped below.
		splits.add(s.substring(offset1, eat1));

		for(String s1 : splits) {
			// The empty chunk before the first @ is skipped here.
			if(s1.length() == 0) { continue; }
			char[] array2 = s1.toCharArray();
			int offset2 = 0;
			int eat2 = 0;
			boolean inString2 = false;

			// split a command into its values at ':' outside of quotes
			List<String> splits2 = new ArrayList<String>();
			for(char c : array2) {
				eat2++;
				if(c == '"') {
					inString2 = !inString2;
				} else if(c == ':' && !inString2) {
					splits2.add(s1.substring(offset2, eat2 - 1));
					offset2 = eat2;
				}
			}
			splits2.add(s1.substring(offset2, eat2));

			// A bare "0" (CLOSE, which has no data) is applied too.
			// An unknown type code falls through the switch and is ignored.
			if(s1.length() > 0) {
				int type = Integer.parseInt(splits2.get(0));
				switch(type) {
					case PathObject.CLOSE: tracer.close(); break;
					case PathObject.MOVE_TO: tracer.moveTo(
							Float.valueOf(splits2.get(1)),
							Float.valueOf(splits2.get(2))
					); break;
					case PathObject.LINE_TO: tracer.lineTo(
							Float.valueOf(splits2.get(1)),
							Float.valueOf(splits2.get(2))
					); break;
					case PathObject.QUAD_TO: tracer.quadTo(
							Float.valueOf(splits2.get(1)),
							Float.valueOf(splits2.get(2)),
							Float.valueOf(splits2.get(3)),
							Float.valueOf(splits2.get(4))
					); break;
					case PathObject.CUBIC_TO: tracer.cubicTo(
							Float.valueOf(splits2.get(1)),
							Float.valueOf(splits2.get(2)),
							Float.valueOf(splits2.get(3)),
							Float.valueOf(splits2.get(4)),
							Float.valueOf(splits2.get(5)),
							Float.valueOf(splits2.get(6))
					); break;
					// Six values: the oval's left, top, right and bottom, then start and sweep
					// angles, the order Arc.getData writes.
					case PathObject.ARC: tracer.addArc(
							new RectF(
								Float.valueOf(splits2.get(1)),
								Float.valueOf(splits2.get(2)),
								Float.valueOf(splits2.get(3)),
								Float.valueOf(splits2.get(4))
							),
							Float.valueOf(splits2.get(5)),
							Float.valueOf(splits2.get(6))
					); break;
					// The fifth value is the direction code; only 0 (CW) maps to Direction.CW.
					case PathObject.RECT:
						tracer.addRect(
								new RectF(
										Float.valueOf(splits2.get(1)),
										Float.valueOf(splits2.get(2)),
										Float.valueOf(splits2.get(3)),
										Float.valueOf(splits2.get(4))
								),
								Float.valueOf(splits2.get(5)) == CW ? Direction.CW : Direction.CCW
						); break;
					// Thirteen values: four edges, eight corner radii, then the direction code, as
					// RoundRect.getData writes them.
					case PathObject.ROUND_RECT:
						tracer.addRoundRect(
								new RectF(
										Float.valueOf(splits2.get(1)),
										Float.valueOf(splits2.get(2)),
										Float.valueOf(splits2.get(3)),
										Float.valueOf(splits2.get(4))
								),
								new float[] {
										Float.valueOf(splits2.get(5)),
										Float.valueOf(splits2.get(6)),
										Float.valueOf(splits2.get(7)),
										Float.valueOf(splits2.get(8)),
										Float.valueOf(splits2.get(9)),
										Float.valueOf(splits2.get(10)),
										Float.valueOf(splits2.get(11)),
										Float.valueOf(splits2.get(12))
								},
								Float.valueOf(splits2.get(13)) == CW ? Direction.CW : Direction.CCW
						); break;
					// Same layout as RECT: four edges and a direction code.
					case PathObject.OVAL:
						tracer.addOval(
								new RectF(
										Float.valueOf(splits2.get(1)),
										Float.valueOf(splits2.get(2)),
										Float.valueOf(splits2.get(3)),
										Float.valueOf(splits2.get(4))
								),
								Float.valueOf(splits2.get(5)) == CW ? Direction.CW : Direction.CCW
						); break;
				}
			}
		}

		return tracer;
	}

	/**
	 * Orders by ascending id. The subtraction can overflow for ids of opposite sign far apart,
	 * such as Integer.MIN_VALUE and 1, which flips the sign of the result.
	 */
	@Override
	public int compareTo(PathTracer tracer) {
		return this.id - tracer.id;
	}


	/**
	 * Reverses the drawing direction through segments: the chain reverses their order and each
	 * segment's direction, then the path is rebuilt. Rebuilding starts a new contour wherever two
	 * segments are more than 5 units apart and closes every contour but the last, so the
	 * original's moves and closes are not kept as such.
	 */
	public void flip() {
		PathSegmentChain p = new PathSegmentChain(getPathSegments());
		p.flip();
		set(createPathFromSegments(p.segs));
	}


	/**
	 * Rebuilds the path drawn backwards in a new tracer copied in with set. Lists are visited last
	 * to first, and within a list each record from the last down to index 1 becomes its segment
	 * reversed: it runs from its own end to p, the end of the record before it.
	 */
	public synchronized void reverse() {

		synchronized (parts) {

			Point p;
			Point startPoint;

			PathTracer t1 = new PathTracer();

			for(int i = parts.size() - 1; i >= 0; i--) {

				PathTracer t2 = new PathTracer();
				List<PathObject> parta = parts.get(i);
				boolean close = false;

				// a stops at 1, so the leading record, normally the MoveTo, yields no segment; it
				// only supplies p for the record after it.
				for(int a = parta.size() - 1; a > 0; a--) {

					PathObject anchor = parta.get(a);
					PathObject control = parta.get(a - 1);

					float[] anchorData = anchor.getData();
					float[] controlData = control.getData();

					// end point of the previous object, where the reversed segment ends
					switch(control.type) {
						case PathObject.MOVE_TO: p = new Point(controlData[0], controlData[1]); break;
						case PathObject.LINE_TO: p = new Point(controlData[0], controlData[1]); break;
						case PathObject.QUAD_TO: p = new Point(controlData[2], controlData[3]); break;
						case PathObject.CUBIC_TO: p = new Point(controlData[4], controlData[5]); break;
						default: p = null; break;
					}

					switch (anchor.type) {
						// A Close reverses to a line from the contour start back to the previous
						// end, so the reversed contour begins at that start; close is reapplied
						// after the loop.
						case PathObject.CLOSE:
							close = true;
							startPoint = getStart(parta);
							t2.moveTo(startPoint.x, startPoint.y);
							t2.lineTo(p.x, p.y);
							break;
						case PathObject.LINE_TO:
							// The first record handled, the list's last, moves the pen to its end,
							// where the reversed contour begins.
							if(a == parta.size() - 1) {
								t2.moveTo(anchorData[0], anchorData[1]);
							}
							t2.lineTo(p.x, p.y);
							break;
						case PathObject.QUAD_TO:
							if(a == parta.size() - 1) {
								t2.moveTo(anchorData[2], anchorData[3]);
							}
							// A quad keeps its control; only its ends swap.
							t2.quadTo(anchorData[0], anchorData[1], p.x, p.y);
							break;
						case PathObject.CUBIC_TO:
							if(a == parta.size() - 1) {
								t2.moveTo(anchorData[4], anchorData[5]);
							}
							// A cubic's controls swap order so the curve keeps its shape when
							// drawn backwards.
							t2.cubicTo(anchorData[2], anchorData[3], anchorData[0], anchorData[1], p.x, p.y);
							break;
					}

				}

				if(close) { t2.close(); }
				// addPath puts each reversed contour into one record list of t1.
				t1.addPath(t2);

			}

		set(t1);

		}

	}


	/**
	 * Returns the live Point objects of the records in drawing order: one for a move or line,
	 * control and end for a quad, two controls and end for a cubic; Close and shape records add
	 * none. Changing a returned Point moves its record, but the native path only follows after
	 * reconstruct. isConvertable, delete and getPointIndex match against these objects by
	 * identity.
	 */
	public synchronized ArrayList<Point> getMoveablePoints() {
		synchronized (parts) {
			ArrayList<Point> points = new ArrayList<>();
			for(List<PathObject> part : parts) {
				for(PathObject obj : part) {
					List<Point> pointList = obj.getPoints();
					if(pointList != null) {
						for(Point p : pointList) {
							points.add(p);
						}
					}
				}
			}
			return points;
		}
	}

	/**
	 * Returns a handle list in which a move gives one point, a line three, a quad two and a cubic
	 * four. Only some of them are live record points: the copies made here are new Points, so
	 * moving them changes nothing in the path.
	 */
	public synchronized ArrayList<Point> getEditablePoints() {
		synchronized (parts) {
			ArrayList<Point> points = new ArrayList<>();
			for(List<PathObject> part : parts) {
				for(PathObject obj : part) {
					List<Point> pointList = obj.getPoints();
					if(pointList != null) {
						switch(obj.type) {
							case PathObject.LINE_TO:
								// A line records only its end; it starts at the point collected
								// before it, or at its end when there is none.
								Point first = points.isEmpty() ? pointList.get(0) : points.get(points.size() - 1);
								Point second = pointList.get(0);
								pointList.add(0, new Point(first.x, first.y));
								// Inserts before the last element, so [second] becomes
								// [first', second', second]: a curve with its handles on its ends.
								pointList.add(pointList.size() - 1, new Point(second.x, second.y));
								break;
							// getPoints of a cubic is [firstControl, secondControl, end]; index 1
							// is the second control, so a copy of it goes in front of it, making
							// four points.
							case PathObject.CUBIC_TO:
								Point control1 = pointList.get(1);
								pointList.add(1, new Point(control1.x, control1.y));
								break;
						}
						for(Point p : pointList) {
							points.add(p);
						}
					}
				}
			}
			return points;
		}
	}

	/**
	 * Gives the handle at index i in getMoveablePoints order without building the list; a negative
	 * or too large index gives null.
	 */
	public synchronized Point getMoveablePoint(int i) {
		synchronized (parts) {
			int n = 0;
			ArrayList<Point> points = new ArrayList<>();
			for(List<PathObject> part : parts) {
				for(PathObject obj : part) {
					List<Point> pointList = obj.getPoints();
					if(pointList != null) {
						for(Point p : pointList) {
							if(n == i) { return p; }
							n++;
						}
					}
				}
			}
			return null;
		}
	}

	/**
	 * Index of the given Point in getMoveablePoints order, matched by identity; -1 for any Point
	 * that is not one of the live record points, even one with equal coordinates.
	 */
	public synchronized int getPointIndex(Point point) {
		synchronized (parts) {
			int n = 0;
			ArrayList<Point> points = new ArrayList<>();
			for(List<PathObject> part : parts) {
				for(PathObject obj : part) {
					List<Point> pointList = obj.getPoints();
					if(pointList != null) {
						for(Point p : pointList) {
							if(p == point) {
								return n;
							}
							n++;
						}
					}
				}
			}
			return -1;
		}
	}

	/**
	 * Euclidean distance; (0, 0) to (3, 4) gives 5.
	 */
	private static float dist(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(Math.pow(x1 - x2, 2f) + Math.pow(y1 - y2, 2f));
	}

	/**
	 * Finds the outline point nearest to p: each line, quad and cubic is rebuilt from the running
	 * end point last and asked for its own closest point within dist, and the nearest over all of
	 * them wins. Move points are candidates too, whatever their distance. d stays -1 until a first
	 * candidate; null when none is found. Close and shape records have no points, are skipped and
	 * leave last unchanged.
	 */
	public Point getClosestPoint(Point p, float dist) {
		synchronized(parts) {

			Point last = null;
			Point target = null;
			float d = -1;

			for(List<PathObject> part : parts) {
				for(PathObject obj : part) {
					List<Point> pointList = obj.getPoints();
					if(pointList != null) {
						switch(obj.type) {
							case PathObject.LINE_TO:
								Point end0 = pointList.get(0);
								Line l = new Line(last, end0);
								Point pL = l.getClosestPoint(p, dist);
								if(pL != null) {
									float temp = dist(p.x, p.y, pL.x, pL.y);
									if(d == -1 || (temp < d)) {
										d = temp;
										target = pL;
									}
								}
								last = end0;
								break;
							case PathObject.QUAD_TO:
								Point control1 = pointList.get(0);
								Point end1 = pointList.get(1);
								QuadraticBezier q = new QuadraticBezier(
										last.x, last.y,
										control1.x, control1.y,
										end1.x, end1.y
								);
								Point pQ = q.getClosestPoint(p, dist);
								if(pQ != null) {
									float temp = dist(p.x, p.y, pQ.x, pQ.y);
									if(d == -1 || (temp < d)) {
										d = temp;
										target = pQ;
									}
								}
								last = end1;
								break;
							case PathObject.CUBIC_TO:
								Point control2 = pointList.get(0);
								Point control3 = pointList.get(1);
								Point end2 = pointList.get(2);
								CubicBezier c = new CubicBezier(
										last.x, last.y,
										control2.x, control2.y,
										control3.x, control3.y,
										end2.x, end2.y
								);
								Point temp = c.getClosestPoint(p, dist);
								if(temp != null) {
									float temp2 = dist(p.x, p.y, temp.x, temp.y);
									if(d == -1 || (temp2 < d)) {
										d = temp2;
										target = temp;
									}
								}
								last = end2;
								break;
							case PathObject.MOVE_TO:
								last = pointList.get(0);
								temp = last;
								float temp2 = dist(p.x, p.y, temp.x, temp.y);
								if(d == -1 || (temp2 < d)) {
									d = temp2;
									target = temp;
								}
								break;
						}
					}
				}
			}

			return target;

		}
	}

	/**
	 * Cuts the chain in place at point within 1 unit; the caller reads the result from the chain,
	 * and null is returned.
	 */
	public synchronized List<PathSegment> cut(PathSegmentChain p, Point point) {
		p.cut(point, 1.0F);
		return null;
	}

	/**
	 * Cuts this path at point: the nearest segment within 1 unit is split there and the path is
	 * rebuilt through createPathFromSegments, whose 5-unit gap rule decides contours. When no
	 * segment is close enough, only the rebuild happens.
	 */
	public synchronized List<PathSegment> cut(Point point, boolean first) {
		PathSegmentChain p = new PathSegmentChain(getPathSegments());
		p.cut(point, 1.0F);
		set(createPathFromSegments(p.segs));
		return null;
	}


	/**
	 * Rebuilds the native path, and fresh record copies, from the records: each list is replayed
	 * by the records' addToPath into its own tracer, whose overrides record it again, then joined
	 * into t with addPath and copied in with set. Null records are skipped. Every record becomes a
	 * new object, so Points held from getMoveablePoints stop being part of the path.
	 */
	public synchronized void reconstruct() {
		synchronized (parts) {
			PathTracer t = new PathTracer();
			PathTracer t2;
			for(List<PathObject> part : parts) {
				t2 = new PathTracer();
				for(PathObject o : part) {
					if(o != null) { o.addToPath(t2); }
				}
				t.addPath(t2);
			}

			set(t);
			// set leaves start as it was; clearing it lets a following lineTo extend the last
			// contour instead of opening one at the origin.
			start = false;
		}
	}

	/**
	 * Draws the editing view: a touch-size circle at the path's end, handle lines for curves, then
	 * the path itself with paint.
	 */
	public synchronized void drawSkeleton(Canvas canvas) {

		Line l = null;
		Line l2 = null;

		synchronized (parts) {

			// getEndPoint(true) puts the marker of a closed last contour at that contour's start.
			Point end = getEndPoint(true);
			if(end != null) {
				canvas.drawCircle(end.x, end.y, TOUCH_SIZE, paint);
			}
			// Draw control handles
			for(List<PathObject> part : parts) {
				for(PathObject obj : part) {
					List<Point> pointList = obj.getPoints();
					if(pointList != null) {
						Point last;
						float dist;
						int index = -1;
						Point a;
						switch(obj.type) {

							case PathObject.MOVE_TO:
								last = pointList.get(0);
								break;
							case PathObject.LINE_TO:
								last = pointList.get(0);
								break;
							// For a quad, last is its control and cp its end. The line into the
							// control starts at the handle before it (c1) and uses paint when
							// Line.distanceFromLine puts the control under 2 units from the line
							// through the two handles before it (a1, c1), snapPaint otherwise. The
							// control-to-end line runs the same test against a2 and c2, the end
							// and the handle after it.
							case PathObject.QUAD_TO:
								last = pointList.get(0);
								Point cp = pointList.get(1);
								index = getPointIndex(last);
								if(index > -1) {
									Point a1 = getMoveablePoint(index - 2);
									Point c1 = getMoveablePoint(index - 1);
									Point a2 = getMoveablePoint(index + 1);
									Point c2 = getMoveablePoint(index + 2);

									l = null;
									l2 = null;
									if(a1 != null && c1 != null) {
										l = new Line(a1, c1);
									}
									if(a2 != null && c2 != null) {
										l2 = new Line(a2, c2);
									}

									if(l != null) {
										dist = Line.distanceFromLine(l, last);
										if(dist < 2f) {
											canvas.drawLine(c1.x, c1.y, last.x, last.y, paint);
										} else {
											canvas.drawLine(c1.x, c1.y, last.x, last.y, snapPaint);
										}
									} else if(c1 != null) {
										canvas.drawLine(c1.x, c1.y, last.x, last.y, snapPaint);
									}

									if(l2 != null) {
										dist = Line.distanceFromLine(l2, last);
										if(dist < 2f) {
											canvas.drawLine(last.x, last.y, cp.x, cp.y, paint);
										} else {
											canvas.drawLine(last.x, last.y, cp.x, cp.y, snapPaint);
										}
									} else if(a2 != null) {
										canvas.drawLine(last.x, last.y, cp.x, cp.y, snapPaint);
									}
								}
								break;
							// For a cubic, one line joins the handle before the first control, the
							// previous end, to that control, and another joins the second control
							// to the end.
							case PathObject.CUBIC_TO:
								Point cp2 = pointList.get(0);
								Point cp3 = pointList.get(1);
								last = pointList.get(2);

								index = getPointIndex(cp2);
								if(index > -1) {
									// handle from the previous point to the first control point
									a = getMoveablePoint(index - 1);
									canvas.drawLine(a.x, a.y, cp2.x, cp2.y, paint);
								}
								// handle from the second control point to the end point
								canvas.drawLine(cp3.x, cp3.y, last.x, last.y, paint);
								break;
						}
					}
				}
			}

		}

		// draw regular skeleton
		canvas.drawPath(this, paint);

		synchronized (parts) {

			// Draw points
			for(List<PathObject> part : parts) {
				Point p = null;
				for(PathObject obj : part) {
					List<Point> pointList = obj.getPoints();
					if(pointList != null) {
						switch(obj.type) {
							case PathObject.CLOSE:
								if(p != null) {
									canvas.drawCircle(p.x, p.y, TOUCH_SIZE / 2f, paint);
								}
								break;
							case PathObject.MOVE_TO:
								p = pointList.get(0);
								canvas.save();
								canvas.translate(p.x, p.y);
								canvas.restore();
								break;
							case PathObject.LINE_TO:
								Point lineEnd = pointList.get(0);
								canvas.save();
								canvas.translate(lineEnd.x, lineEnd.y);
								canvas.restore();
								break;
							case PathObject.QUAD_TO:
								Point control = pointList.get(0);
								Point mid = pointList.get(1);
								canvas.save();
								canvas.translate(control.x, control.y);
								canvas.restore();
								canvas.save();
								canvas.translate(mid.x, mid.y);
								canvas.restore();
								break;
							case PathObject.CUBIC_TO:
								control = pointList.get(0);
								mid = pointList.get(1);
								Point e = pointList.get(2);
								canvas.save();
								canvas.translate(control.x, control.y);
								canvas.restore();
								canvas.save();
								canvas.translate(mid.x, mid.y);
								canvas.restore();
								canvas.save();
								canvas.translate(e.x, e.y);
								canvas.restore();
								break;
						}
					}
				}
			}
		}

	}


	/**
	 * Flattens every record into straight Lines, one list per record that yields any. p and last
	 * are shared with the records: a MoveTo sets both, each segment starts at last and moves it to
	 * its end, and a Close adds a line from last back to p. Move and shape records give no lines
	 * and are skipped. p and last start at the origin and are not reset between lists.
	 */
	public synchronized List<ArrayList<Line>> getLineSegments() {
		synchronized (parts) {
			List<ArrayList<Line>> qwopHotel = new ArrayList<>();
			Point p = new Point(0, 0);
			Point last = new Point(0, 0);
			ArrayList<Line> tmpArray;
			if (!parts.isEmpty()) {
				for (List<PathObject> part : parts) {
					for (PathObject obj : part) {
						tmpArray = obj.getLineSegments(p, last);
						if(tmpArray == null || tmpArray.isEmpty()) { continue; }
						qwopHotel.add(tmpArray);
					}
				}
			}
			return qwopHotel;
		}
	}

    /**
     * A crossing point with t, the sample index along the second path in getIntersections2 and 0
     * when built from a point alone.
     */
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

    /**
     * Finds where the flattened outline crosses itself: every pair of lines at least two positions
     * apart in the flat list is tested, skipping direct neighbours, which share an end point.
     * Lines from all contours go in one list, so crossings between contours count too. The same
     * crossing found twice is not merged.
     */
    public List<Point> getSelfIntersections() {
        List<Point> intersections = new ArrayList<>();
        List<ArrayList<Line>> segs = getLineSegments();
        ArrayList<Line> lines = new ArrayList<>();
        for(ArrayList<Line> arr : segs)
            for(Line l : arr)
                lines.add(l);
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

    /**
     * Tests every flattened line of a against every one of b, then drops points with exactly equal
     * coordinates; each result has t 0. The work grows with the product of the two line counts.
     */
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

    /**
     * Finds where b's outline passes into or out of a's area by sampling: b's first contour,
     * forced closed, is walked one unit of length at a time, and each sample is tested against a
     * rasterized into a Region clipped to Camera.w by Camera.h. A change of side since the
     * previous sample records the previous sample's point, with t set to the sample index.
     * Anything outside the clip counts as outside.
     */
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
        r.setPath(a, new Region(0, 0, Camera.w, Camera.h));
        // Example: a contour 10.5 long is sampled at 0, 1, ..., 10.
        for(int i = 0; i < len2; i++)
        {
            blen.getPosTan(i, out, null);
            p.x = out[0];
            p.y = out[1];
            int side = -1;
            if(thenSide != 0) {
                // Coordinates are cast to int for the Region test, so results are accurate to
                // about one unit.
                if(r.contains((int)p.x, (int)p.y)) {
                    side = 1;
                }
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
     * Splits both paths at every crossing found by getIntersections2 and rebuilds them, so each
     * piece can later be judged wholly inside or outside the other path. Both input paths are
     * changed, and the crossings are returned for callers to mark. Holds the class lock and both
     * record lists while working.
     */
    public static synchronized List<Intersection> cutPathsAtIntersections(PathTracer a, PathTracer b) {
        List<Intersection> intersections;
        synchronized (a.parts) {
            synchronized (b.parts) {
                intersections = getIntersections2(a, b);
                PathSegmentChain chainA = new PathSegmentChain(a.getPathSegments());
                PathSegmentChain chainB = new PathSegmentChain(b.getPathSegments());
                // Each chain is cut in place, within 1 unit of the point, and both paths are
                // rebuilt once afterwards.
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

    /**
     * Pools the segments of both paths and walks them from north's first segment. After each
     * segment it looks for an intersection within 5 units of its end: with none it moves to a
     * pooled segment starting (or, walking backwards, ending) exactly there; with one it moves to
     * the first pooled segment with an end within 5 units of it, its direction set by which end is
     * nearer. The taken segments are rebuilt into a new path.
     */
    public static PathTracer walkPath(PathTracer north, PathTracer south, List<Point> intersections) {
        List<PathSegment> remaining = north.getPathSegments();
        List<PathSegment> south_segs = south.getPathSegments();
        List<PathSegment> safeSegs = new ArrayList<>();
        for(PathSegment p : remaining) safeSegs.add(p);
        for(PathSegment p : south_segs) safeSegs.add(p);
        remaining.clear();
        south_segs.clear();

        List<PathSegment> dSegs = new ArrayList<>();

        // end starts true only when both paths have no segments.
        boolean end = safeSegs.isEmpty();
        PathSegment a = safeSegs.get(0);
        int aDir = 1;
        Point p1 = null;
        while(!end) {

            // aDir 1 takes a segment as drawn; -1 takes it flipped.
            if(aDir == 1) {
                dSegs.add(safeSegs.remove(safeSegs.indexOf(a)));
            } else {
                dSegs.add(safeSegs.remove(safeSegs.indexOf(a)).flip());
            }
            Point p2 = null;
            // Segment types: 0 line, 1 quad, 2 cubic. p1, the first start of the walk, is set once
            // from the first segment taken.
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
            // Only intersections closer than 5 units to the segment's end count; the nearest wins.
            float least_dist = 5;
            for(int i = 0; i < intersections.size(); i++) {
                Point int_p = intersections.get(i);
                float distance = UsefulMethods.dist(int_p.x, int_p.y, p2.x, p2.y);
                if(distance < least_dist) {
                    next_p = int_p;
                    least_dist = distance;
                }
            }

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
            // The found segment is walked forward when the intersection is nearer its start,
            // backward otherwise; reaching p1 again ends the walk.
            if(UsefulMethods.dist(next_p.x, next_p.y, start2.x, start2.y) < UsefulMethods.dist(next_p.x, next_p.y, end2.x, end2.y))
            {
                aDir = 1;
            }
            else {
                aDir = -1;
            }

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
     * Rebuilds a path from segments in order: the first opens with moveTo, and each later one
     * continues the contour when its start is within 5 units of the previous end, otherwise the
     * contour is closed and a new one moved to. A continued segment is drawn from the previous
     * end. Example: after a line ending at (10, 0), a line from (12, 0) to (20, 0) adds lineTo(20,
     * 0) from (10, 0). The last contour stays open; an empty list gives an empty path.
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

    /**
     * Flattens both paths' records, empties a's and b's record lists while leaving their native
     * geometry, then walks the records into one list that becomes a single reconstructed path.
     */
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
        // Side 0 walks a's records. When entered with from, records are first dropped up to one
        // whose last two data values lie within 2 units of from.
        if(side == 0) {
            if(from != null) {
                // skip up to the object that ends at the starting point
                int size = aObjects.size();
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
                    // On side 0 only the first intersection is checked; reaching it appends the
                    // record and walks b from there. The branch works on copies, so when it
                    // returns this loop keeps appending a's remaining records too.
                    if(intersections.size() > 0) {
                        Point first = intersections.get(0);
                        if(UsefulMethods.dist(first.x, first.y, end.x, end.y) < 2) {
                            walked.add(o);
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
                    // Records with fewer than two data values, such as Close, are appended as they
                    // are.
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
                    // On side 1 any intersection within 2 units of a record's end switches back to
                    // a, starting from that intersection.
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

	public boolean containsUsingRayTrace(float x, float y) {

		//TODO make affect by fill direction

		Point point = new Point(x, y);

		List<Point> controlPoints = getMoveablePoints();

		if(controlPoints.size() < 2) return false;

		// Even-odd test of a horizontal ray from (x, y) toward negative x against the polyline
		// through the handles of getMoveablePoints, controls included, in order. The last handle
		// is not joined back to the first and consecutive contours are joined, so the test follows
		// the handle polyline rather than the drawn curves. Fewer than two handles gives false.
		Line line = new Line(point, new Point(-Float.MAX_VALUE, 0));

		int count = 0;

		for(int i = 0; i < controlPoints.size()-1; i++) {
			Point point0 = controlPoints.get(i);
			Point point1 = controlPoints.get(i+1);
			Line line1 = new Line(point0, point1);
			if(line.intersectSegments(line1)) {
				count++;
			}
		}

		// An odd number of crossings means inside.
		return count % 2 != 0;
	}

	// Draws the path shifted so the point lands on the sample bitmap's first pixel, then checks that pixel's alpha
	public boolean containsUsingSample(float x, float y, Paint paint) {

		// Uses the shared sample bitmap and canvas: the bitmap is cleared, the path is drawn
		// shifted by (-x, -y) so the point lands on pixel (0, 0), and any alpha there means the
		// paint covers it. The paint's style decides whether the fill or only the stroke counts.
		BitmapManager.getSampleBitmap().eraseColor(Color.TRANSPARENT);
		Canvas canvas = BitmapManager.getSampleCanvas();

		canvas.save();
		canvas.translate(-x, -y);
		canvas.drawPath(this, paint);
		canvas.restore();

		int color = BitmapManager.getSampleBitmap().getPixel(0, 0);

		return Color.alpha(color) > 0;
	}

	/**
	 * Shoelace sum over the handles of getMoveablePoints, controls included, wrapping from the
	 * last back to the first. Example: (0,0), (10,0), (10,10) sums 0 + 100 + 0, area 50, true;
	 * with y growing downward that order turns clockwise on screen. A zero area, as with no
	 * handles or collinear ones, also gives true.
	 */
	public boolean isCCW() {

		List<Point> points = getMoveablePoints();

        double area = 0d;
        for (int i = 0, count = points.size(); i < count; i++) {
            area += points.get(i).x * points.get(Math.abs((i + 1) % count)).y;
            area -= points.get(i).y * points.get(Math.abs((i + 1) % count)).x;
        }
        area /= 2.0;
        return (area >= 0 ? true : false);

	}

	/**
	 * Plain negation, so a zero area counts as not clockwise.
	 */
	public boolean isCW() {
		return !isCCW();
	}

	/**
	 * Turns the records into PathSegments, each with an explicit start taken from the running end
	 * point. In each list the pen starts at (0, 0) until a MoveTo; a Close becomes a line back to
	 * the contour start, even when that line has zero length. Move and shape records give no
	 * segment.
	 */
	public synchronized ArrayList<PathSegment> getPathSegments() {

		Point lastPoint;
		Point initialPoint = new Point(0,0);

		// convert parts into PathSegment classes (segment types: 0 line, 1 quadratic, 2 cubic)
		ArrayList<PathSegment> segments = new ArrayList<PathSegment>();

		synchronized(parts) {

			for(int i = 0; i < parts.size(); i++) {

				lastPoint = new Point(0,0); //TODO not always 0,0?? might need to actually keep track of the last point
				initialPoint = lastPoint;

				List<PathObject> objects = parts.get(i);

				for(int j = 0; j < objects.size(); j++) {

					PathObject object = objects.get(j);

					float[] data = object.getData();

					switch (object.type) {
					case PathObject.LINE_TO: {
						Line line = new Line(lastPoint.x, lastPoint.y, data[0], data[1]);
						segments.add(new PathSegment(line, 0));
						lastPoint = new Point(data[0], data[1]);
						break;
					}
					case PathObject.MOVE_TO: {
						lastPoint = new Point(data[0], data[1]);
						initialPoint = lastPoint;
						break;
					}
					// lastPoint returns to the contour start so a following segment begins there.
					case PathObject.CLOSE: {
						Line line = new Line(lastPoint.x, lastPoint.y, initialPoint.x, initialPoint.y);
						segments.add(new PathSegment(line, 0));
						lastPoint = initialPoint;
						break;
					}
					case PathObject.QUAD_TO: {
						QuadraticBezier bezier = new QuadraticBezier(lastPoint.x, lastPoint.y, data[0], data[1], data[2], data[3]);
						segments.add(new PathSegment(bezier, 1));
						lastPoint = new Point(data[2], data[3]);
						break;
					}
					case PathObject.CUBIC_TO: {
						CubicBezier bezier = new CubicBezier(lastPoint.x, lastPoint.y, data[0], data[1], data[2], data[3], data[4], data[5]);
						segments.add(new PathSegment(bezier, 2));
						lastPoint = new Point(data[4], data[5]);
						break;
					}
					}

				}

			}

		}

		return segments;
	}

	/**
	 * Returns the PathObjects of all parts in one list
	 */
	public synchronized ArrayList<PathObject> getPathObjects() {

		// The list holds the records themselves, not copies; edits to them reach the native path
		// only after reconstruct.
		ArrayList<PathObject> pathObjects = new ArrayList<PathObject>();

		synchronized(parts) {

			for(int i = 0; i < parts.size(); i++) {

				new Point(0,0);

				List<PathObject> objects = parts.get(i);

				for(PathObject object : objects) pathObjects.add(object);

			}

		}

		return pathObjects;
	}

	/**
	 * Similar to getPathSegments, but the segments are wound CW and is appropriately reversed
	 */
	public ArrayList<PathSegment> getPathSegmentsCW() {
		// The winding test is isCW on the handle polygon, controls included; a path already judged
		// clockwise keeps its order.
		ArrayList<PathSegment> segments = getPathSegments();
		PathSegmentChain chain = new PathSegmentChain(segments);
		if(!isCW()) chain.flip();
		ArrayList<PathSegment> list = new ArrayList<PathSegment>();
		for(PathSegment ps : chain.segs) list.add(ps);
		return list;
	}

	// Labels each segment by its midpoint: -1 inside the other path, 1 outside
	private static void labelPathSegments(PathTracer pathA, PathTracer pathB,
                                   List<PathSegment> aSegs, List<PathSegment> bSegs) {

		// pathAregion is built from pathB and labels A's segments; pathBregion below is built from
		// pathA and labels B's. Both are clipped to Camera.screen_w by Camera.screen_h, so
		// midpoints off screen count as outside.
		Region pathAregion  = new Region();
		pathAregion.setPath(pathB,new Region(new android.graphics.Rect(0,0, Camera.screen_w,Camera.screen_h)));

		for(PathSegment ps : aSegs) {

			Point point = null;

			switch(ps.type) {
				// A segment is judged by its point at t = 0.5, cast to ints; one point per segment
				// relies on the segments having been split at the crossings first, as
				// testBooleanOp, testDifference and testBool do.
				case 0: point = ((Line)ps.object).getPointAtT(0.5f); break;
				case 1: point = ((QuadraticBezier)ps.object).getPointAtT(0.5f); break;
				case 2: point = ((CubicBezier)ps.object).getPointAtT(0.5f); break;
			}

			if(pathAregion.contains((int)point.x, (int)point.y)) {
				ps.location = -1;
			} else {
				ps.location = 1;
			}

		}

		Region pathBregion  = new Region();
		pathBregion.setPath(pathA,new Region(new android.graphics.Rect(0,0, Camera.screen_w,Camera.screen_h)));

		for(PathSegment ps : bSegs) {

			Point point = null;

			switch(ps.type) {
				case 0: point = ((Line)ps.object).getPointAtT(0.5f); break;
				case 1: point = ((QuadraticBezier)ps.object).getPointAtT(0.5f); break;
				case 2: point = ((CubicBezier)ps.object).getPointAtT(0.5f); break;
			}

			if(pathBregion.contains((int)point.x, (int)point.y)) {
				ps.location = -1;
			} else {
				ps.location = 1;
			}

		}

	}

	/**
	 * Draws every segment in its location color: gray unlabeled, blue inside, red outside;
	 * segments fresh from getPathSegments are unlabeled.
	 */
	public void drawSegments(Canvas canvas) {

		List<PathSegment> segments = getPathSegments();

		for(PathSegment ps : segments) {
			ps.draw(canvas);
		}

	}

	/**
	 * Labels both paths' segments against each other but draws only this path's. No cutting is
	 * done first, so a segment crossing pathB gets one label for its whole length.
	 */
	public void labelAndDrawSegments(Canvas canvas, PathTracer pathB) {

		List<PathSegment> aSegs = getPathSegments();
		List<PathSegment> bSegs = pathB.getPathSegments();
		labelPathSegments(this, pathB, aSegs, bSegs);

		for(PathSegment ps : aSegs) {
			ps.draw(canvas);
		}

	}

	/**
	 * TODO
	 * needs to be able to go past points since, a point may contain a single straight
	 * segment and another curve segment. For this case, when just the curve is needed
	 * the straight segment would be included as well, but once included we would include
	 * all the other line segments
	 */
	public static PathTracer testDifference(PathTracer path, PathTracer path2, Canvas canvas) {

		// Both input paths are closed and cut at their crossings, so the callers' objects change.
		path.close();
		path2.close();

		List<Intersection> list = cutPathsAtIntersections(path, path2);

		List<PathSegment> aSegs = path.getPathSegments();
		List<PathSegment> bSegs = path2.getPathSegments();

		labelPathSegments(path, path2, aSegs, bSegs);

		// Chain the Path A segments that lie outside Path B
		PathSegmentChain segs;
		// A chain is a run of touching segments. A chain goes to the Fit list when an inside
		// segment comes right before or right after it, and to the Unfit list when both its ends
		// meet a gap or the end of the segment list.
		List<PathSegmentChain> aListFit = new ArrayList<PathSegmentChain>();
		List<PathSegmentChain> aListUnfit = new ArrayList<PathSegmentChain>();
		segs = new PathSegmentChain();
		boolean inToOut = true;
		boolean keeping = true;
		PathSegment last = null;
		for(PathSegment ps : aSegs) {

			if(ps.location == 1) {
				if(last == null) {
					segs.add(ps);
				} else {
					Point lastEnd = last.getEnd();
					Point currStart = ps.getStart();
					// Exact float equality decides whether two kept segments touch.
					if((lastEnd.x != currStart.x) || (lastEnd.y != currStart.y)) {
						if(!segs.isEmpty()) {
							if(inToOut) {
								aListUnfit.add(segs);
							} else {
								aListFit.add(segs);
							}
						}
						segs = new PathSegmentChain();
						inToOut = true;
					}
					segs.add(ps);
				}
				keeping = true;
				last = ps;
			} else {
				if(keeping) {
					if(!segs.isEmpty()) {
						aListFit.add(segs);
					}
					segs = new PathSegmentChain();
					inToOut = false;
					keeping = false;
					last = null;
				}
			}

		}
		if(!segs.isEmpty()) {
			if(inToOut) {
				aListUnfit.add(segs);
			} else {
				aListFit.add(segs);
			}
		}

		// Chain the Path B segments that lie inside Path A
		List<PathSegmentChain> bListFit = new ArrayList<PathSegmentChain>();
		List<PathSegmentChain> bListUnfit = new ArrayList<PathSegmentChain>();
		segs = new PathSegmentChain();
		inToOut = true;
		keeping = true;
		last = null;
		for(PathSegment ps : bSegs) {

			if(ps.location == -1) {
				if(last == null) {
					segs.add(ps);
				} else {
					Point lastEnd = last.getEnd();
					Point currStart = ps.getStart();
					if((lastEnd.x != currStart.x) || (lastEnd.y != currStart.y)) {
						if(!segs.isEmpty()) {
							if(inToOut) {
								bListUnfit.add(segs);
							} else {
								bListFit.add(segs);
							}
						}
						segs = new PathSegmentChain();
						inToOut = true;
					}
					segs.add(ps);
				}
				keeping = true;
				last = ps;
			} else {
				if(keeping) {
					if(!segs.isEmpty()) {
						bListFit.add(segs);
					}
					segs = new PathSegmentChain();
					inToOut = false;
					keeping = false;
					last = null;
				}
			}

		}
		if(!segs.isEmpty()) {
			if(inToOut) {
				bListUnfit.add(segs);
			} else {
				bListFit.add(segs);
			}
		}

		// When either side has no fitted chains, every remaining chain is closed and added as its
		// own contour, and no stitching is done.
		if(aListFit.isEmpty()) {
			PathTracer subPath = new PathTracer();
			for(PathSegmentChain s : bListFit) {
				PathTracer p = createPathFromSegments(s.segs);
				p.close();
				subPath.addPath(p);
			}
			for(PathSegmentChain s : aListUnfit) {
				PathTracer p = createPathFromSegments(s.segs);
				p.close();
				subPath.addPath(p);
			}
			for(PathSegmentChain s : bListUnfit) {
				PathTracer p = createPathFromSegments(s.segs);
				p.close();
				subPath.addPath(p);
			}
			return subPath;
		} else if(bListFit.isEmpty()) {
			PathTracer subPath = new PathTracer();
			for(PathSegmentChain s : aListFit) {
				PathTracer p = createPathFromSegments(s.segs);
				p.close();
				subPath.addPath(p);
			}
			for(PathSegmentChain s : aListUnfit) {
				PathTracer p = createPathFromSegments(s.segs);
				p.close();
				subPath.addPath(p);
			}
			for(PathSegmentChain s : bListUnfit) {
				PathTracer p = createPathFromSegments(s.segs);
				p.close();
				subPath.addPath(p);
			}
			return subPath;
		}

		PathSegmentChain firstA = aListFit.get(0);
		PathSegmentChain lastA = aListFit.get(aListFit.size()-1);
		PathSegmentChain firstB = bListFit.get(0);
		PathSegmentChain lastB = bListFit.get(bListFit.size()-1);

		PathSegmentChain nextChain = null;

		// Finds the fitted B chain whose start or end lies nearest the end of the first fitted A
		// chain. When the nearer end is that chain's end, the whole B list is reversed and each
		// chain flipped, so B is walked the other way.
		Point targetEnd = firstA.getEnd();
		boolean flipped = false;
		float best = 0;
		for(PathSegmentChain chain : bListFit) {
			Point chainStart = chain.getStart();
			Point chainEnd = chain.getEnd();
			if(chainStart == null || chainEnd == null) continue;
			float fromStart = UsefulMethods.dist(chainStart.x, chainStart.y, targetEnd.x, targetEnd.y);
			float fromEnd = UsefulMethods.dist(chainEnd.x, chainEnd.y, targetEnd.x, targetEnd.y);
			if(nextChain == null) {
				if(fromStart < fromEnd) {
					flipped = false;
					nextChain = chain;
					best = fromStart;
				} else {
					flipped = true;
					nextChain = chain;
					best = fromEnd;
				}
			} else if(fromStart < best || fromEnd < best) {
				if(fromStart < fromEnd) {
					flipped = false;
					nextChain = chain;
					best = fromStart;
				} else {
					flipped = true;
					nextChain = chain;
					best = fromEnd;
				}
			}
		}
		if(nextChain == null) {
			return new PathTracer();
		}

		if(flipped) {
			Collections.reverse(bListFit);
			for(PathSegmentChain chain : bListFit) {
				chain.flip();
			}
		}
		// Rotates the chosen chain to the front. Example: [c0, c1, c2] with c2 chosen, rotate by
		// -2 gives [c2, c0, c1].
		Collections.rotate(bListFit, -bListFit.indexOf(nextChain));

		// debug
		Paint unionDiffPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		unionDiffPaint.setStyle(Paint.Style.FILL);
		unionDiffPaint.setColor(Color.RED);
		unionDiffPaint.setStrokeWidth(10);
		unionDiffPaint.setAlpha(150);
		unionDiffPaint.setStrokeCap(Paint.Cap.ROUND);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.CYAN);
		paint.setStrokeWidth(10);
		paint.setStrokeCap(Paint.Cap.ROUND);
		Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint2.setStyle(Paint.Style.STROKE);
		paint2.setColor(Color.GREEN);
		paint2.setStrokeWidth(10);
		paint2.setStrokeCap(Paint.Cap.ROUND);
		Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setColor(Color.MAGENTA);
		circlePaint.setStrokeWidth(10);
		circlePaint.setStrokeCap(Paint.Cap.ROUND);
		// end debug

		// debug
		for(PathSegmentChain s : aListFit) {
			for(PathSegment ps : s.segs) {
				ps.draw(canvas, paint);
			}
		}
		for(PathSegmentChain s : bListFit) {
			for(PathSegment ps : s.segs) {
				ps.draw(canvas, paint2);
			}
		}

		// Create & stitch together chains from alternating paths at intersections
		int pointer = 0;
		Point lastPoint = null;
		PathSegmentChain chain = null;
		List<PathSegment> group = new ArrayList<PathSegment>();
		List<List<PathSegment>> groups = new ArrayList<List<PathSegment>>();
		// Even pointer steps take an A chain and odd ones a B chain, each time the one whose start
		// is nearest the last end; a jump of more than 30 units closes the current group and
		// starts another. The loop runs until both lists are empty.
		while(!aListFit.isEmpty() || !bListFit.isEmpty()) {
			// pick an A STEP
			if(pointer % 2 == 0) {
				// A
				if(!aListFit.isEmpty()) {
					// pick the closest start
					if(lastPoint != null) {
						float closestDist = 0;
						PathSegmentChain closestS = null;
						for(PathSegmentChain s : aListFit) {
							Point cstart = s.getStart();
							if(cstart == null) continue;
							float dist = UsefulMethods.dist(cstart.x, cstart.y, lastPoint.x, lastPoint.y);
							if(closestS == null || dist < closestDist) {
								closestDist = dist;
								closestS = s;
							}
						}
						if(closestS != null) {
							if(closestDist > 30) {
								groups.add(group);
								group = new ArrayList<PathSegment>();
							}
							chain = aListFit.remove(aListFit.indexOf(closestS));
						} else {
							aListFit.remove(0);
							chain = null;
						}
					} else {
						chain = aListFit.remove(0);
					}
					if(chain != null) {
						for(PathSegment ps : chain.segs) group.add(ps);
						lastPoint = chain.getEnd();
					}
				}
			} else {
				// B
				if(!bListFit.isEmpty()) {
					// pick the closest start
					if(lastPoint != null) {
						float closestDist = 0;
						PathSegmentChain closestS = null;
						for(PathSegmentChain s : bListFit) {
							Point cstart = s.getStart();
							if(cstart == null) continue;
							float dist = UsefulMethods.dist(cstart.x, cstart.y, lastPoint.x, lastPoint.y);
							if(closestS == null || dist < closestDist) {
								closestDist = dist;
								closestS = s;
							}
						}
						if(closestS != null) {
							if(closestDist > 30) {
								groups.add(group);
								group = new ArrayList<PathSegment>();
							}
							chain = bListFit.remove(bListFit.indexOf(closestS));
						} else {
							bListFit.remove(0);
							chain = null;
						}
					} else {
						chain = bListFit.remove(0);
					}
					if(chain != null) {
						for(PathSegment ps : chain.segs) group.add(ps);
						lastPoint = chain.getEnd();
					}
					// stay on B while its chains wrap around past the first/last one
					if(flipped && chain == firstB) {
						continue;
					} else if(!flipped && chain == lastB) {
						continue;
					}
				}
			}
			pointer++;
		}
		groups.add(group);
		// End create & stitch

		List<PathSegment> firstGroup = groups.remove(0);
		// The first group is the base contour; each other group and every unfit chain becomes a
		// closed contour added to it, and the result is also drawn filled on canvas.
		PathTracer sub = createPathFromSegments(firstGroup);
		sub.close();
		for(int i = 0; i < groups.size(); i++) {
			group = groups.get(i);
			PathSegmentChain sc = new PathSegmentChain();
			for(PathSegment ps : group) sc.add(ps);
			PathTracer p = createPathFromSegments(sc.segs);
			p.close();
			sub.addPath(p);
		}

		// Add the unfit segments
		for(PathSegmentChain s : bListUnfit) {
			PathTracer p = createPathFromSegments(s.segs);
			p.close();
			sub.addPath(p);
		}
		for(PathSegmentChain s : aListUnfit) {
			PathTracer p = createPathFromSegments(s.segs);
			p.close();
			sub.addPath(p);
		}

		canvas.drawPath(sub, unionDiffPaint);
		// debug
		for(Intersection i : list) canvas.drawCircle(i.point.x, i.point.y, 5, circlePaint);
		// end debug

		return sub;
	}

    /**
     * Works on copies of a and b, so the callers' paths are untouched. Location -1 marks segments
     * inside the other path, 1 outside: intersection keeps both inside sets, union both outside
     * sets, difference A outside B with B inside A, and XOR joins A minus B with B minus A. An
     * operation outside 0 to 3 returns null.
     */
    public static PathTracer booleanOp(PathTracer a, PathTracer b, int operation) {
        PathTracer result = null;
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
                // testBooleanOp changed A and B, so both are copied from the inputs again before
                // the second half.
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
        // Both paths get an explicit closing line and a close, and are cut at their crossings, so
        // A and B are changed.
        A.addCloseLine();
        B.addCloseLine();
        cutPathsAtIntersections(A, B);
        List<PathSegment> segmentsA = A.getPathSegments();
        List<PathSegment> segmentsB = B.getPathSegments();
        labelPathSegments(A, B, segmentsA, segmentsB);

        // Only segments whose label equals the requested location are kept.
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
            // Greedy chaining: each round takes, from either list, the remaining segment whose
            // start or end is nearest the current end, flips it when its end is nearer, and
            // appends it. A is scanned before B and a strictly smaller distance is needed to
            // replace a pick, so ties go to the earlier segment. Each round removes one segment,
            // so the loop ends.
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
                    if (closest == null || dist1 < smallestDist || dist2 < smallestDist) {
                        closest = s;
                        smallestDist = Math.min(dist1, dist2);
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
        // Uses the last list's start and its last drawn end point, trailing Close stepped over; it
        // needs at least one record.
        Point startPoint = getStartPoint();
        Point endPoint = getEndPoint(false);
        List<PathSegment> segments = getPathSegments();
        // The rebuild goes through createPathFromSegments, so contours follow its 5-unit gap rule.
        segments.add(new PathSegment(new Line(endPoint, startPoint), 0));
        set(createPathFromSegments(segments));
        close();
    }

    /**
     * Debug view: cuts both paths at their crossings, which changes them, labels the pieces and
     * draws inside pieces green and outside pieces red.
     */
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
     * Binary form: a big-endian int with the list count, then for each list an int with its record
     * count followed by each record's own save.
     */
    public synchronized void save(FileOutputStream stream) throws IOException {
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
     * Replaces the records with the stream's contents in save(FileOutputStream) form, then
     * rebuilds the native path with reconstruct. buffer must hold four bytes at position 0; each
     * int is read by putting four bytes, rewinding, reading and rewinding again. Example: bytes 00
     * 00 00 02 give two lists. End of stream before a count returns at once, keeping the lists
     * read so far without reconstruct.
     */
    public synchronized void load(InputStream stream, ByteBuffer buffer) throws IOException {
        parts = new ArrayList<List<PathObject>>();
        int input = stream.read();
        buffer.put((byte) input);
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
     * Reads one record: a type int, then as many points as the type has (0 for Close, 1 for move
     * and line, 2 for quad, 3 for cubic), each through Point.load with the same buffer. An unknown
     * type reads no points and adds nothing; end of stream adds nothing.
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
     * Returns a copy in which each line and curve at least maxLength long is cut into pieces: sub
     * = floor(length / maxLength) cut positions at (j + 1) / (sub + 1). Example: a line of length
     * 25 with maxLength 10 gives sub 2 and cuts at 1/3 and 2/3. Shorter segments are copied whole.
     * Close and shape records have no points and are not copied.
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
                                // A segment before any move starts at the origin, as lineTo does
                                // when no contour is open.
                                if (last == null) last = new Point(0, 0);
                                Line l = new Line(last, end);
                                int sub = (int) (l.getLength() / maxLength);
                                if (sub == 0) {
                                    tracer.lineTo(end.x, end.y);
                                } else {
                                    List<Float> percents = new ArrayList<Float>();
                                    for (int j = 0; j < sub; j++)
                                        percents.add((float) (j + 1) / (float) (sub + 1));
                                    float[] p = new float[percents.size()];
                                    for (int j = 0; j < p.length; j++) p[j] = percents.get(j);
                                    // Only each piece's end is added; every piece is drawn from
                                    // the previous end, so the pieces join up.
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
                                        // Each piece keeps its own control point and end.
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
     * Adjusts records in place so neighbouring curves meet smoothly: when a quad or cubic follows
     * another curve, the earlier curve's end point moves to the center between that curve's last
     * control and the new curve's first control, putting the shared end on the line between the
     * two handles. Lines and moves are unchanged, and the native path only follows after
     * reconstruct.
     */
    public void smooth() {
        synchronized (parts) {
            for (List<PathObject> part : parts) {
                PathObject last = null;
                for (PathObject object : part) {
                    List<Point> points = object.getPoints();
                    if (points != null) {
                        Point end, c1, c2;
                        switch (object.type) {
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
                    last = object;
                }
            }
        }
    }

    /**
     * Returns a copy in which a line or curve whose start is a corner gets two zero-length quads
     * at that corner first. The corner is the handle just before the record's first point; it
     * counts when Line.distanceFromLine puts it more than 2 units from the line between the handle
     * before it and that first point. Close and shape records have no points and are not copied.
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
                                    Point corner1 = getMoveablePoint(index - 2);
                                    Point corner2 = getMoveablePoint(index - 1);
                                    Line l = null;
                                    if (corner1 != null && corner2 != null) {
                                        l = new Line(corner1, end);
                                    }
                                    if (l != null) {
                                        float dist = Line.distanceFromLine(l, corner2);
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

    /**
     * Returns a copy in which each line becomes a cubic with controls at t 0.33 and 0.66 along it
     * from Line.getPointAtT; quads, cubics and moves are copied. A line with no earlier point
     * starts at the origin. Close and shape records have no points and are not copied.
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
                            if(previous == null) {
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

    /**
     * Builds exactly what replaceLinesWithCurves builds: the loop body is the same, turning each
     * line into a cubic.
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

    /**
     * Average distance between the two paths at matching fractions of their lengths, stepping by
     * 0.05 from 0 up to 1; 0 means every sample pair coincides. PathMeasure measures only each
     * path's first contour here.
     */
    public float compare(PathTracer other) {
        PathMeasure pm1 = new PathMeasure(this, false);
        PathMeasure pm2 = new PathMeasure(other, false);
        float l1 = pm1.getLength();
        float l2 = pm2.getLength();
        int count = 0;
        float fdist = 0;
        float[] pos = new float[2];
        float[] pos2 = new float[2];
        for (float perc = 0; perc <= 1; perc += .05f) {
            pm1.getPosTan(perc * l1, pos, null);
            pm2.getPosTan(perc * l2, pos2, null);
            fdist += UsefulMethods.dist(pos[0], pos[1], pos2[0], pos2[1]);
            count++;
        }
        return fdist / (float) count;
    }

    /**
     * Appends path's segments after this path's, adding a bridging line when the gap between this
     * end and that start exceeds 5 units, then rebuilds through createPathFromSegments.
     */
    public void concat(PathTracer path) {
        ArrayList<PathSegment> s1 = getPathSegments();
        ArrayList<PathSegment> s2 = path.getPathSegments();
        PathSegmentChain chain = new PathSegmentChain(s1);
        chain.concat(new PathSegmentChain(s2));
        set(createPathFromSegments(chain.segs));
    }

    /**
     * Writes "newpath" and each record's PostScript command, one per line; no stroke or fill
     * operator is written here, and shape records write nothing.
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
     * Writes the line format read by the PathTracer(String, BufferedReader) constructor: a PATH
     * line, one line per record, then END-PATH. Shape records write nothing but still get a line
     * break, which the reader passes over as an unknown line.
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
     * Splits the path into one tracer per contour: a new tracer starts at each MoveTo that follows
     * drawn geometry and at each record list. Records are replayed with addToPath into the
     * temporary tracer, whose overrides record them, and copied out with set. Emptiness is
     * Path.isEmpty of the native geometry.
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


    /**
     * An ordered run of segments used for cutting, flipping and joining. The list constructor
     * keeps the caller's list itself, so cut and add change that list.
     */
    private static class PathSegmentChain {

        List<PathSegment> segs = new ArrayList<>();

        public PathSegmentChain() {
        }

        public PathSegmentChain(List<PathSegment> segs) {
            this.segs = segs;
        }

        /**
         * Among segments with a point within tolerance of start, the one whose closest point is
         * nearest is replaced, at the same index, by the pieces its cut returns. When none is
         * close enough the chain is unchanged.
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
         * Joins chain after this one, adding a bridging line only when the gap is over 5 units;
         * the other chain's segment objects are shared, not copied. An empty chain takes the
         * other's segments with no bridge.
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
         * Reverses the current list in place, then replaces it with a new list of flipped
         * segments, so a list passed to the constructor ends up reversed but is no longer the
         * chain's.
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

    /**
     * Wraps a Line, QuadraticBezier or CubicBezier with its type code, plus the inside or outside
     * label set by labelPathSegments. UNDEFINED shares the value 0 with LINE; location starts
     * there, and labels are IN (-1) and OUT (1).
     */
    public static class PathSegment {

        public static final int UNDEFINED = 0;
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
         * Returns a new segment running the other way: the ends swap, and a cubic's two controls
         * swap too. An unknown type gives null.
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

        /**
         * Curves are drawn through a temporary Path with the given paint.
         */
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
         * A new 5-wide stroke paint per call: gray before labelling, blue inside, red for anything
         * else.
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

        /**
         * A new Point from the first coordinate pair; null for an unknown type.
         */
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

        /**
         * The last coordinate pair: x2, y2 of a line, x3, y3 of a quad, x4, y4 of a cubic.
         */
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
         * Compares geometry: 1 when every coordinate matches, -1 when b is the same segment drawn
         * backwards, 0 otherwise or for different types. Example: line (0,0)-(5,5) against
         * (5,5)-(0,0) gives -1. Floats are compared exactly.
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
         * Built on the first call and cached, so the returned path does not follow later changes
         * to the wrapped object.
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

        /**
         * Delegates to the geometry's cut at start and wraps each piece with the same type.
         */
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

        /**
         * The geometry's closest point to start within tolerance; PathSegmentChain.cut skips
         * segments that give null.
         */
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

        /**
         * 0 for an unknown type.
         */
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

    /**
     * Callbacks that SmartPoint forwards its drawing, moving and rotation to.
     */
    private interface SmartPointActionListener {
        public void draw(Canvas g);
        public void onMove(float rx, float ry);
        public void onRotate(float da);
    }

    /**
     * A Point whose draw, move and rotate are handled entirely by its listener.
     */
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

	/**
	 * Base of the command records kept in parts. It is an inner class, so each record also refers
	 * to the tracer it was created in. Subclasses set type, keep their points as Point objects
	 * that getPoints hands out live, and override the optional methods they support.
	 */
	public abstract class PathObject {

		/**
		 * Target length, in path units, of each line a curve is flattened into by getLineSegments.
		 */
		protected float quality = 4;

		/**
		 * These codes are written into the text and binary save formats and read back by
		 * createPathFromString and load, so changing them breaks files already saved.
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

		/**
		 * Set by each subclass constructor.
		 */
		public int type;

		public abstract void addToPath(Path path);

		public abstract float[] getData();

		public abstract void transform(Matrix matrix);

		public abstract String toSVG();

		/**
		 * null means no flattened lines; the tracer's getLineSegments skips it.
		 */
		public ArrayList<Line> getLineSegments(Point from, Point to) { return null; }

		public void toEPS(FileWriter writer) throws IOException {}

		public void save(FileOutputStream out) throws IOException {}

		public void save(FileWriter out) throws IOException {}

		/**
		 * null means no editable handles, as for Close and the shape records.
		 */
		public List<Point> getPoints() {
			return null;
		}

		/**
		 * Must return an independent record, since set, addPath and transform(Matrix, PathTracer)
		 * rely on copies.
		 */
		public abstract PathObject copy();

	}

    /**
     * Ends a contour; it has no data, handles or coordinates to transform.
     */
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
         * Flattens to the line from the current point back to the contour start, then moves the
         * current point there.
         */
        public ArrayList<Line> getLineSegments(Point start, Point current) {
            ArrayList<Line> answer = new ArrayList<Line>();
            answer.add(new Line(current, start));
            current.x = start.x;
            current.y = start.y;
            return answer;
        }

        /**
         * The binary form is the type int alone.
         */
        public void save(FileOutputStream os) throws IOException {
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

	/**
	 * Starts a contour at targetPoint, the object getPoints hands out live.
	 */
	private class MoveTo extends PathObject {
		Point targetPoint;

		public MoveTo(float x, float y) {
			super();
			type = MOVE_TO;
			targetPoint = new Point(x, y);
		}

		@Override
		public float[] getData() {
			return new float[]{targetPoint.x, targetPoint.y};
		}

		@Override
		public PathObject copy() {
			return new MoveTo(targetPoint.x, targetPoint.y);
		}

		/**
		 * Maps through the matrix and writes back into the same Point, so held references see the
		 * move.
		 */
		@Override
		public void transform(Matrix matrix) {
			float[] data = new float[]{targetPoint.x, targetPoint.y};
			matrix.mapPoints(data);
			targetPoint.x = data[0];
			targetPoint.y = data[1];
		}

		@Override
		public String toSVG() {
			return "M" + targetPoint.x + "," + targetPoint.y;
		}

		public List<Point> getPoints() {
			List<Point> list = new ArrayList<Point>();
			list.add(targetPoint);
			return list;
		}

		@Override
		public void addToPath(Path path) {
			path.moveTo(targetPoint.x, targetPoint.y);
		}

		@Override
		public ArrayList<Line> getLineSegments(Point moveToPoint, Point currentPoint) {
			moveToPoint.x = targetPoint.x;
			moveToPoint.y = targetPoint.y;
			currentPoint.x = targetPoint.x;
			currentPoint.y = targetPoint.y;
			return null;
		}

		/**
		 * Binary form: the type int, then the point through Point.save.
		 */
		@Override
		public void save(FileOutputStream fos) throws IOException {
			fos.write(ByteBuffer.allocate(4).putInt(MOVE_TO).array());
			targetPoint.save(fos);
		}

		@Override
		public void save(FileWriter writer) throws IOException {
			writer.write("M: " + targetPoint.x + " " + targetPoint.y);
		}

		/**
		 * The y value goes through EPSUtils.flip before writing.
		 */
		@Override
		public void toEPS(FileWriter writer) throws IOException {
			writer.write(targetPoint.x + " " + EPSUtils.flip(targetPoint.y) + " moveto");
			writer.write(System.getProperty("line.separator"));
		}
	}

	/**
	 * Straight segment to endPoint from wherever the pen is; the start is not stored.
	 */
	private class LineTo extends PathObject {
		Point endPoint;

		public LineTo(float x, float y) {
			super();
			type = LINE_TO;
			endPoint = new Point(x, y);
		}

		@Override
		public float[] getData() {
			return new float[]{endPoint.x, endPoint.y};
		}

		@Override
		public PathObject copy() {
			return new LineTo(endPoint.x, endPoint.y);
		}

		@Override
		public void transform(Matrix matrix) {
			float[] data = new float[]{endPoint.x, endPoint.y};
			matrix.mapPoints(data);
			endPoint.x = data[0];
			endPoint.y = data[1];
		}

		@Override
		public String toSVG() {
			return "L" + endPoint.x + "," + endPoint.y;
		}

		public List<Point> getPoints() {
			List<Point> list = new ArrayList<Point>();
			list.add(endPoint);
			return list;
		}

		@Override
		public void addToPath(Path path) {
			path.lineTo(endPoint.x, endPoint.y);
		}

		/**
		 * One line from the shared current point to the end, after which the current point becomes
		 * the end.
		 */
		@Override
		public ArrayList<Line> getLineSegments(Point moveToPoint, Point currentPoint) {
			ArrayList<Line> lineSegments = new ArrayList<Line>();
			lineSegments.add(new Line(currentPoint, endPoint));
			currentPoint.x = endPoint.x;
			currentPoint.y = endPoint.y;
			return lineSegments;
		}

		@Override
		public void save(FileOutputStream fos) throws IOException {
			fos.write(ByteBuffer.allocate(4).putInt(LINE_TO).array());
			endPoint.save(fos);
		}

		@Override
		public void save(FileWriter writer) throws IOException {
			writer.write("L: " + endPoint.x + " " + endPoint.y);
		}

		@Override
		public void toEPS(FileWriter writer) throws IOException {
			writer.write(endPoint.x + " " + EPSUtils.flip(endPoint.y) + " lineto");
			writer.write(System.getProperty("line.separator"));
		}
	}

	/**
	 * Quadratic segment; getPoints lists [control, endPoint].
	 */
	private class QuadTo extends PathObject {
		Point control;
		Point endPoint;

		public QuadTo(float cntrlPntX, float cntrlPntY, float endPntX, float endPntY) {
			super();
			type = QUAD_TO;
			control = new Point(cntrlPntX, cntrlPntY);
			endPoint = new Point(endPntX, endPntY);
		}

		@Override
		public float[] getData() {
			return new float[]{control.x, control.y, endPoint.x, endPoint.y};
		}

		@Override
		public PathObject copy() {
			return new QuadTo(control.x, control.y, endPoint.x, endPoint.y);
		}

		@Override
		public void transform(Matrix matrix) {
			float[] data = new float[]{control.x, control.y, endPoint.x, endPoint.y};
			matrix.mapPoints(data);
			control.x = data[0];
			control.y = data[1];
			endPoint.x = data[2];
			endPoint.y = data[3];
		}

		@Override
		public String toSVG() {
			return "Q" + control.x + "," + control.y + "," + endPoint.x + ","
					+ endPoint.y;
		}

		public List<Point> getPoints() {
			List<Point> list = new ArrayList<Point>();
			list.add(control);
			list.add(endPoint);
			return list;
		}

		@Override
		public void addToPath(Path path) {
			path.quadTo(control.x, control.y, endPoint.x, endPoint.y);
		}

		/**
		 * The number of lines is the control polygon's length divided by quality, floored.
		 * Example: legs of 8 and 8 give 16 / 4 = 4 lines ending at t = 0.25, 0.5, 0.75 and 1. A
		 * polygon shorter than quality gives no lines, yet the current point still moves to the
		 * end.
		 */
		@Override
		public ArrayList<Line> getLineSegments(Point moveToPoint, Point currentPoint) {
			ArrayList<Line> lineSegments = new ArrayList<Line>();
			QuadraticBezier bezier = new QuadraticBezier(currentPoint.x, currentPoint.y,
					control.x, control.y, endPoint.x, endPoint.y);
			float numSegs = 0;
			Line l1 = new Line(currentPoint, control);
			Line l2 = new Line(control, endPoint);
			numSegs = ((l1.getLength() + l2.getLength())) / quality;
			int numSegsi = (int) numSegs;
			Point prevPoint = currentPoint;
			// t runs from 1/n to 1, so the last Line ends on endPoint.
			for (int degree = 0; degree < numSegsi; degree++) {
				Point p1 = bezier.getPointAtT((float) (degree + 1) / numSegsi);
				lineSegments.add(new Line(prevPoint, p1));
				prevPoint = p1;
			}
			currentPoint.x = endPoint.x;
			currentPoint.y = endPoint.y;
			return lineSegments;
		}

		@Override
		public void save(FileOutputStream fos) throws IOException {
			fos.write(ByteBuffer.allocate(4).putInt(QUAD_TO).array());
			control.save(fos);
			endPoint.save(fos);
		}

		@Override
		public void save(FileWriter writer) throws IOException {
			writer.write("Q: " + control.x + " " + control.y + " "+ endPoint.x + " " + endPoint.y);
		}

		@Override
		public void toEPS(FileWriter writer) throws IOException {
			writer.write(control.x + " " + EPSUtils.flip(control.y) + " " + endPoint.x + " " + EPSUtils.flip(endPoint.y) + " " + endPoint.x + " " + EPSUtils.flip(endPoint.y) + " curveto");
			writer.write(System.getProperty("line.separator"));
		}
	}

	/**
	 * Cubic segment; getPoints lists [firstControl, secondControl, endPoint].
	 */
	private class CubicTo extends PathObject {
		Point firstControl;
		Point secondControl;
		Point endPoint;

		public CubicTo(float cntrlPt1x, float cntrlPt1y, float cntrlPt2x,
				float cntrlPt2y, float endPntX, float endPntY) {
			super();
			type = CUBIC_TO;
			firstControl = new Point(cntrlPt1x, cntrlPt1y);
			secondControl = new Point(cntrlPt2x, cntrlPt2y);
			endPoint = new Point(endPntX, endPntY);
		}

		@Override
		public float[] getData() {
			return new float[]{firstControl.x, firstControl.y, secondControl.x, secondControl.y, endPoint.x, endPoint.y};
		}

		@Override
		public PathObject copy() {
			return new CubicTo(firstControl.x, firstControl.y, secondControl.x, secondControl.y,
					endPoint.x, endPoint.y);
		}

		@Override
		public void transform(Matrix matrix) {
			float[] data = new float[]{firstControl.x, firstControl.y, secondControl.x, secondControl.y, endPoint.x, endPoint.y};
			matrix.mapPoints(data);
			firstControl.x = data[0];
			firstControl.y = data[1];
			secondControl.x = data[2];
			secondControl.y = data[3];
			endPoint.x = data[4];
			endPoint.y = data[5];
		}

		@Override
		public String toSVG() {
			return "C" + firstControl.x + "," + firstControl.y + ","
					+ secondControl.x + "," + secondControl.y + "," + endPoint.x
					+ "," + endPoint.y;
		}

		public List<Point> getPoints() {
			List<Point> list = new ArrayList<Point>();
			list.add(firstControl);
			list.add(secondControl);
			list.add(endPoint);
			return list;
		}

		@Override
		public void addToPath(Path path) {
			path.cubicTo(firstControl.x, firstControl.y, secondControl.x, secondControl.y,
					endPoint.x, endPoint.y);
		}

		/**
		 * Same flattening as QuadTo over three polygon legs; lines end at t = k / n for k = 1 to
		 * n.
		 */
		@Override
		public ArrayList<Line> getLineSegments(Point moveToPoint, Point currentPoint) {
			ArrayList<Line> lineSegments = new ArrayList<Line>();
			CubicBezier bezier = new CubicBezier(currentPoint.x, currentPoint.y,
					firstControl.x, firstControl.y, secondControl.x, secondControl.y,
					endPoint.x, endPoint.y);
			float numSegs = 0;
			Line l1 = new Line(currentPoint, firstControl);
			Line l2 = new Line(firstControl, secondControl);
			Line l3 = new Line(secondControl, endPoint);
			numSegs = ((l1.getLength() + l2.getLength() + l3.getLength())) / quality;
			int numSegsi = (int) numSegs;
			Point prevPoint = currentPoint;
			for (int degree = 0; degree < numSegsi; degree++) {
				Point p1 = bezier.getPointAtT((float) (degree + 1) / numSegsi);
				lineSegments.add(new Line(prevPoint, p1));
				prevPoint = p1;
			}
			currentPoint.x = endPoint.x;
			currentPoint.y = endPoint.y;
			return lineSegments;
		}

		@Override
		public void save(FileOutputStream fos) throws IOException {
			fos.write(ByteBuffer.allocate(4).putInt(CUBIC_TO).array());
			firstControl.save(fos);
			secondControl.save(fos);
			endPoint.save(fos);
		}

		@Override
		public void save(FileWriter writer) throws IOException {
			writer.write("C: " + firstControl.x + " " + firstControl.y + " "+ secondControl.x + " " + secondControl.y + " " + endPoint.x + " " + endPoint.y);
		}

		@Override
		public void toEPS(FileWriter writer) throws IOException {
			writer.write(firstControl.x + " " + EPSUtils.flip(firstControl.y) + " " + secondControl.x + " " + EPSUtils.flip(secondControl.y) + " " + endPoint.x + " " + EPSUtils.flip(endPoint.y) + " curveto");
			writer.write(System.getProperty("line.separator"));
		}
	}

	/**
	 * Arc record; it holds the RectF passed to addArc itself.
	 */
	private class Arc extends PathObject {
		RectF oval;
		float startAngle;
		float sweepAngle;

		public Arc(RectF oval, float startAngle, float sweepAngle) {
			super();
			type = ARC;
			this.oval = oval;
			this.startAngle = startAngle;
			this.sweepAngle = sweepAngle;
		}

		@Override
		public float[] getData() {
			return new float[]{oval.left, oval.top, oval.right, oval.bottom, startAngle, sweepAngle};
		}

		@Override
		public PathObject copy() {
			return new Arc(new RectF(oval.left, oval.top, oval.right, oval.bottom), startAngle, sweepAngle);
		}

		/**
		 * Only the corners (left, top) and (right, bottom) are mapped and set back, so under
		 * rotation the arc's oval stays axis-aligned between the mapped corners.
		 */
		@Override
		public void transform(Matrix matrix) {
			float[] data = new float[]{oval.left, oval.top, oval.right, oval.bottom};
			matrix.mapPoints(data);
			oval.set(data[0], data[1], data[2], data[3]);
		}

		@Override
		public String toSVG() {
			// Two half arcs from the start angle, so a full turn, whose ends meet, still draws. A
			// positive sweep turns clockwise on screen, which is the SVG sweep flag 1.
			float rx = oval.width() / 2f;
			float ry = oval.height() / 2f;
			String string = "<path d=\"";
			// Example: oval (0, 0, 100, 100), start 0, sweep 90 gives M100.0,50.0, an arc to
			// 85.35534,85.35534 and an arc to 50.0,100.0.
			for (int i = 0; i <= 2; i++) {
				double angle = Math.toRadians(startAngle + sweepAngle * i / 2f);
				string += (i == 0 ? "M" : " A" + rx + "," + ry + " 0 0," + (sweepAngle > 0 ? 1 : 0) + " ")
						+ (float) (oval.centerX() + rx * Math.cos(angle)) + "," + (float) (oval.centerY() + ry * Math.sin(angle));
			}
			return string + "\"/>\n";
		}

		/**
		 * Replayed into a PathTracer, this records a new Arc in a list of its own.
		 */
		@Override
		public void addToPath(Path path) {
			path.addArc(oval, startAngle, sweepAngle);
		}
	}

	/**
	 * Oval record; dir is kept for the data and save formats.
	 */
	private class Oval extends PathObject {
		RectF oval;
		float dir;

		public Oval(RectF oval, float direction) {
			super();
			type = OVAL;
			this.oval = oval;
			dir = direction;
		}

		@Override
		public float[] getData() {
			return new float[]{oval.left, oval.top, oval.right, oval.bottom, dir};
		}

		@Override
		public PathObject copy() {
			return new Oval(new RectF(oval.left, oval.top, oval.right, oval.bottom), dir);
		}

		@Override
		public void transform(Matrix matrix) {
			float[] data = new float[]{oval.left, oval.top, oval.right, oval.bottom};
			matrix.mapPoints(data);
			oval.set(data[0], data[1], data[2], data[3]);
		}

		/**
		 * The SVG ellipse uses the center and half extents; the direction is not written.
		 */
		@Override
		public String toSVG() {
			String string = "<ellipse cx=\"" + oval.centerX() + "\" cy=\"" + oval.centerY() +
					"\" rx=\"" + (oval.width() / 2f) + "\" ry=\"" + (oval.height() / 2f) + "\"/>\n";
			return string;
		}

		@Override
		public void addToPath(Path path) {
			// Always drawn counter-clockwise; the stored dir is not passed here.
			path.addOval(oval, Path.Direction.CCW);
		}
	}

	/**
	 * Rectangle record; the RectF constructor keeps the caller's object, the float one makes its
	 * own.
	 */
	private class Rect extends PathObject {
		RectF rect;
		float dir;

		public Rect(float left, float top, float right, float bottom, float direction) {
			super();
			type = RECT;
			rect = new RectF(left, top, right, bottom);
			dir = direction;
		}

		public Rect(RectF rect, float direction) {
			super();
			type = RECT;
			this.rect = rect;
			dir = direction;
		}

		@Override
		public float[] getData() {
			return new float[]{rect.left, rect.top, rect.right, rect.bottom, dir};
		}

		@Override
		public PathObject copy() {
			return new Rect(new RectF(rect.left, rect.top, rect.right, rect.bottom), dir);
		}

		@Override
		public void transform(Matrix matrix) {
			float[] data = new float[]{rect.left, rect.top, rect.right, rect.bottom};
			matrix.mapPoints(data);
			rect.set(data[0], data[1], data[2], data[3]);
		}

		@Override
		public String toSVG() {
			String string = "<rect x= \"" + rect.left + "\" y=\"" + rect.top +
					"\" width=\"" + rect.width() + "\" height=\"" + rect.height() + "\"/>\n";
			return string;
		}

		@Override
		public void addToPath(Path path) {
			// Always drawn counter-clockwise, like Oval.
			path.addRect(rect, Direction.CCW);
		}
	}

	/**
	 * Rounded rectangle record with eight radii in Path.addRoundRect order and a direction code.
	 */
	private class RoundRect extends PathObject {
		RectF rect;
		float[] radii;
		float dir;

		public RoundRect(RectF rect, float[] radii, float direction) {
			super();
			type = ROUND_RECT;
			this.rect = rect;
			this.radii = radii;
			dir = direction;
		}

		public RoundRect(RectF rect, float rx, float ry, float direction) {
			super();
			type = ROUND_RECT;
			this.rect = rect;
			radii = new float[]{rx, ry, rx, ry, rx, ry, rx, ry};
			dir = direction;
		}

		@Override
		public float[] getData() {
			return new float[]{rect.left, rect.top, rect.right, rect.bottom,
				radii[0], radii[1], radii[2], radii[3],
				radii[4], radii[5], radii[6], radii[7], dir};
		}

		@Override
		public PathObject copy() {
			return new RoundRect(new RectF(rect.left, rect.top, rect.right, rect.bottom),
				new float[] {radii[0], radii[1], radii[2], radii[3],
					radii[4], radii[5], radii[6], radii[7]}, dir);
		}

		@Override
		public void transform(Matrix matrix) {
			// Radii pairs go through mapVectors, so they scale but take no translation.
			float[] data = new float[]{rect.left, rect.top, rect.right, rect.bottom,
					radii[0], radii[1], radii[2], radii[3], radii[4], radii[5], radii[6], radii[7]};
			// mapPoints with count 2 maps the four edge values as two corners; mapVectors with
			// count 4 maps the eight radii from offset 4.
			matrix.mapPoints(data, 0, data, 0, 2);
			matrix.mapVectors(data, 4, data, 4, 4);
			rect.set(data[0], data[1], data[2], data[3]);
			radii[0] = data[4];
			radii[1] = data[5];
			radii[2] = data[6];
			radii[3] = data[7];
			radii[4] = data[8];
			radii[5] = data[9];
			radii[6] = data[10];
			radii[7] = data[11];
		}

		@Override
		public String toSVG() {
			// One quarter arc per corner, with the corners' radii in addRoundRect's order:
			// top-left, top-right, bottom-right, bottom-left, each as (x, y).
			return "<path d=\"M" + (rect.left + radii[0]) + "," + rect.top
					+ " L" + (rect.right - radii[2]) + "," + rect.top
					+ " A" + radii[2] + "," + radii[3] + " 0 0,1 " + rect.right + "," + (rect.top + radii[3])
					+ " L" + rect.right + "," + (rect.bottom - radii[5])
					+ " A" + radii[4] + "," + radii[5] + " 0 0,1 " + (rect.right - radii[4]) + "," + rect.bottom
					+ " L" + (rect.left + radii[6]) + "," + rect.bottom
					+ " A" + radii[6] + "," + radii[7] + " 0 0,1 " + rect.left + "," + (rect.bottom - radii[7])
					+ " L" + rect.left + "," + (rect.top + radii[1])
					+ " A" + radii[0] + "," + radii[1] + " 0 0,1 " + (rect.left + radii[0]) + "," + rect.top + "Z\"/>\n";
		}

		@Override
		public void addToPath(Path path) {
			// Drawn counter-clockwise whatever dir holds.
			path.addRoundRect(rect, radii, Direction.CCW);
		}
	}

}
