package com.dalvetec.infinitestudio.geometry;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import com.dalvetec.infinitestudio.sketchbook.BitmapManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.utils.UsefulMethods;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PathTracer extends Path implements Comparable<PathTracer>{

	private boolean start = true;
	public List<List<PathObject>> parts = Collections.synchronizedList(new ArrayList<List<PathObject>>());

	public boolean containsUsingRayTrace(float x, float y) {

		//TODO make affect by fill direction

		Point point = new Point(x, y);

		List<Point> controlPoints = getMoveablePoints();

		if(controlPoints.size() < 2) return false;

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

		// Even-odd rule: a leftward ray from the point crosses the outline an odd number of times
		// only when the point is inside. Winding direction is ignored, and the closing edge from
		// the last control point back to the first is never tested.
		return count % 2 != 0;
	}

	// Draws the path shifted so the point lands on the sample bitmap's first pixel, then checks that pixel's alpha
	public boolean containsUsingSample(float x, float y, Paint paint) {

		// The shared sample bitmap is cleared on every call, so earlier drawing never leaks into
		// the result. Callers must not rely on its contents in between.
		BitmapManager.getSampleBitmap().eraseColor(Color.TRANSPARENT);
		Canvas canvas = BitmapManager.getSampleCanvas();

		canvas.save();
		canvas.translate(-x, -y);
		canvas.drawPath(this, paint);
		canvas.restore();

		// Only pixel (0,0) is read; the translate above moved (x, y) onto it. The point counts as
		// inside wherever the given paint's fill or stroke leaves any alpha there.
		int color = BitmapManager.getSampleBitmap().getPixel(0, 0);

		return Color.alpha(color) > 0;
	}

	public boolean isCCW() {

		List<Point> points = getMoveablePoints();

        double area = 0d;
        for (int i = 0, count = points.size(); i < count; i++) {
            // Shoelace formula over the control points, with the modulo wrapping the last point
            // back to the first. For (0,0),(1,0),(0,1) the area is +0.5. A zero area, such as an
            // empty or degenerate outline, also counts as CCW.
            area += points.get(i).x * points.get(Math.abs((i + 1) % count)).y;
            area -= points.get(i).y * points.get(Math.abs((i + 1) % count)).x;
        }
        area /= 2.0;
        return (area >= 0 ? true : false);

	}

	public boolean isCW() {
		return !isCCW();
	}

	/**
	 * Both this method and the parts list are locked, so edits made through the synchronized list
	 * cannot interleave with the walk.
	 */
	public synchronized ArrayList<PathSegment> getPathSegments() {

		Point lastPoint;
		Point initialPoint = new Point(0,0);

		// convert parts into PathSegment classes (segment types: 0 line, 1 quadratic, 2 cubic)
		ArrayList<PathSegment> segments = new ArrayList<PathSegment>();

		synchronized(parts) {

			for(int i = 0; i < parts.size(); i++) {

				// Every part starts its pen at (0,0). A part whose first object is not MOVE_TO
				// therefore gets its first segment drawn from the origin.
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
					// CLOSE adds a straight segment back to the last MOVE_TO point, or to (0,0) if
					// the part had none. The pen then returns to that point.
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
		ArrayList<PathSegment> segments = getPathSegments();
		PathSegmentChain chain = new PathSegmentChain(segments);
		// The chain is flipped only when the path is CCW by the shoelace sign, zero area included,
		// so the returned segments always run clockwise.
		if(!isCW()) chain.flip();
		ArrayList<PathSegment> list = new ArrayList<PathSegment>();
		for(PathSegment ps : chain.segs) list.add(ps);
		return list;
	}

	// Labels each segment by its midpoint: -1 inside the other path, 1 outside
	private static void labelPathSegments(PathTracer pathA, PathTracer pathB,
                                   List<PathSegment> aSegs, List<PathSegment> bSegs) {

		Region pathAregion  = new Region();
		// The region is clipped to the screen, so a midpoint off screen always tests as outside.
		// Midpoints are truncated to whole pixels before the test.
		pathAregion.setPath(pathB,new Region(new android.graphics.Rect(0,0, Camera.screen_w,Camera.screen_h)));

		for(PathSegment ps : aSegs) {

			Point point = null;

			switch(ps.type) {
				case 0: point = ((Line)ps.object).getPointAtT(0.5f); break;
				case 1: point = ((QuadraticBezier)ps.object).getPointAtT(0.5f); break;
				case 2: point = ((CubicBezier)ps.object).getPointAtT(0.5f); break;
			}

			// Each segment is classified only by its midpoint, so a segment is assumed to lie
			// wholly inside or wholly outside the other path. Paths must first be cut at their
			// intersections for this to hold.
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

	public void drawSegments(Canvas canvas) {

		List<PathSegment> segments = getPathSegments();

		for(PathSegment ps : segments) {
			ps.draw(canvas);
		}

	}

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

		// Both inputs are closed first so the final CLOSE segment of each takes part in cutting
		// and labeling.
		path.close();
		path2.close();

		List<Intersection> list = cutPathsAtIntersections(path, path2);

		List<PathSegment> aSegs = path.getPathSegments();
		List<PathSegment> bSegs = path2.getPathSegments();

		labelPathSegments(path, path2, aSegs, bSegs);

		// Chain the Path A segments that lie outside Path B
		PathSegmentChain segs;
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
					// Exact float comparison: only segments that share an endpoint exactly stay in
					// the same chain, and any gap starts a new chain.
					if((lastEnd.x != currStart.x) || (lastEnd.y != currStart.y)) {
						if(!segs.isEmpty()) {
							// A chain counts as unfit if it began at the start of the list or
							// after a gap, with no inside run before it. It counts as fit if it
							// began right after a run of inside segments.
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
				// Only the first inside segment of a run closes the current chain. Any inside
				// segments after it are skipped until an outside segment resets keeping.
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

			// This mirrors the A loop above with the test reversed: B keeps the segments lying
			// inside A.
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

		// With no fit A chains or no fit B chains there is nothing to stitch. Each leftover chain
		// is closed on its own and added as a separate subpath.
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

		// When the nearest B chain has to be walked from its end, the whole B list is reversed and
		// every chain flipped, so B keeps one consistent direction while stitching.
		if(flipped) {
			Collections.reverse(bListFit);
			for(PathSegmentChain chain : bListFit) {
				chain.flip();
			}
		}
		// Rotates the B chains so the one nearest the end of the first A chain comes first, which
		// lets the A/B alternation below start at that junction.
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
		// Even pointer values take a chain from A and odd ones from B. A side that is already
		// empty just lets the pointer advance, so the loop ends once both lists are drained.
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
							// A gap of more than 30 units between the last end and the nearest
							// chain start counts as a break, so the segments gathered so far are
							// closed off as their own group.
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

	public static class Intersection {

		public Point point;
		public float t = 0;
		List<PathSegment> aSegs, bSegs;

		public Intersection(Point point) {
			this.point = point;
		}

		public Intersection(Point point, float t) {
			this.point = point;
			this.t = t;
		}

	}

	//*** PathObject classes (MOST IS SELF EXPLANATORY)
	public abstract class PathObject{

		protected float quality = 4f;

		/**
		 * These codes must match the cases in getPathSegments. ARC, OVAL, RECT and ROUND_RECT have
		 * no case there and add no segments.
		 */
		public static final int CLOSE = 0, MOVE_TO = 1, LINE_TO = 2, QUAD_TO = 3, CUBIC_TO = 4, ARC = 5, OVAL = 6, RECT = 7, ROUND_RECT = 8;

		public abstract PathObject copy();

		public int type;

		public abstract void transform(Matrix matrix);

		public abstract String toSVG();

		public abstract float[] getData();

		public List<Point> getPoints() { return null; }

		public ArrayList<Line> getLineSegments(Point last, Point first) { return null; }

		public abstract void addToPath(Path path);

		public void save(FileOutputStream fos) throws IOException {};

		public void save(FileWriter fos) throws IOException {};

		public void toEPS(FileWriter fos) throws IOException {};

	};

}
