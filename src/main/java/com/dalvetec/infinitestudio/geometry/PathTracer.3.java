package com.dalvetec.infinitestudio.geometry;

import static com.dalvetec.infinitestudio.sketchbook.GuideLines.TOUCH_SIZE;
import static com.dalvetec.infinitestudio.sketchbook.GuideLines.paint;
import static com.dalvetec.infinitestudio.sketchbook.GuideLines.snapPaint;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PathTracer extends Path implements Comparable<PathTracer>{

	private static final float CCW = 1.0F;
	private static final float CW = 0.0F;

	public int id = 0;
	private boolean start = true;

	public List<List<PathObject>> parts = Collections.synchronizedList(new ArrayList<List<PathObject>>());

	/**
	 * Parses a serialized path: commands separated by '@', each command's fields separated by ':',
	 * with the first field the PathObject type code. Separators inside double quotes are ignored.
	 * A non-numeric type or coordinate throws NumberFormatException, and too few fields throw
	 * IndexOutOfBoundsException.
	 */
	public static PathTracer createPathFromString(String s) {
		PathTracer tracer = new PathTracer();
		char[] array1 = s.toCharArray();
		int offset1 = 0;
		int eat1 = 0;
		boolean inString1 = false;

		// split into commands at '@' outside of quotes
		List<String> splits = new ArrayList<String>();
		// eat1 counts characters consumed, so eat1 - 1 is the index of the '@' just seen and the
		// substring excludes it. For "1:0:0@2:5:5" this yields "1:0:0" and "2:5:5".
		for(char c : array1) {
			eat1++;
			if(c == '"') {
				inString1 = !inString1;
			} else if(c == '@' && !inString1) {
				splits.add(s.substring(offset1, eat1 - 1));
				offset1 = eat1;
			}
		}

		// The tail after the last '@' is always added, so a trailing '@' leaves an empty split,
		// which is skipped below.
		splits.add(s.substring(offset1, eat1));

		for(String s1 : splits) {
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

			// Single-character commands are skipped, so a bare "0" (CLOSE) is never applied here.
			// An unknown type code falls through the switch and is ignored.
			if(s1.length() > 1) {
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

	@Override
	public int compareTo(PathTracer tracer) {
		// Plain subtraction. Ids far apart in sign and magnitude can overflow int and invert the
		// order.
		return this.id - tracer.id;
	}


	public void flip() {
		PathSegmentChain p = new PathSegmentChain(getPathSegments());
		p.flip();
		set(createPathFromSegments(p.segs));
	}


	/**
	 * Rebuilds the path with every part and every segment in reverse order, walking pairs (a - 1,
	 * a) from the end. Index 0 is only ever read as the control of index 1, so the leading MOVE_TO
	 * of a part is never emitted directly. Locks this object and then parts, the same order as the
	 * other synchronized readers.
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
						case PathObject.CLOSE:
							close = true;
							startPoint = getStart(parta);
							t2.moveTo(startPoint.x, startPoint.y);
							t2.lineTo(p.x, p.y);
							break;
						case PathObject.LINE_TO:
							// The last object of a part starts the reversed subpath, so only it
							// gets a moveTo at its own end point.
							if(a == parta.size() - 1) {
								t2.moveTo(anchorData[0], anchorData[1]);
							}
							t2.lineTo(p.x, p.y);
							break;
						case PathObject.QUAD_TO:
							if(a == parta.size() - 1) {
								t2.moveTo(anchorData[2], anchorData[3]);
							}
							// The single control point stays where it is, and only the endpoints
							// swap.
							t2.quadTo(anchorData[2], anchorData[3], p.x, p.y);
							break;
						case PathObject.CUBIC_TO:
							if(a == parta.size() - 1) {
								t2.moveTo(anchorData[4], anchorData[5]);
							}
							// The control points are passed in swapped order, second control (data
							// 2,3) before first, so the curve keeps its shape when traversed
							// backward.
							t2.cubicTo(anchorData[4], anchorData[5], anchorData[2], anchorData[3], p.x, p.y);
							break;
					}

				}

				// A part that was closed stays closed after reversal.
				if(close) { t2.close(); }
				t1.addPath(t2);

			}

		set(t1);

		}

	}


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
	 * LINE_TO and CUBIC_TO entries are padded with duplicate points so each object contributes the
	 * same anchor and handle layout. These inserts modify the list returned by getPoints(), so the
	 * duplicates persist only if that list is the object's own storage.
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
								Point first = pointList.get(0);
								Point second = pointList.get(1);
								pointList.add(0, new Point(first.x, first.y));
								// Inserts before the last element, so [first, second] becomes
								// [first', first, second', second].
								pointList.add(pointList.size() - 1, new Point(second.x, second.y));
								break;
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
	 * Counts points in the same order as getMoveablePoints without building that list, and returns
	 * null when i is negative or out of range.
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

	public synchronized int getPointIndex(Point point) {
		synchronized (parts) {
			int n = 0;
			ArrayList<Point> points = new ArrayList<>();
			for(List<PathObject> part : parts) {
				for(PathObject obj : part) {
					List<Point> pointList = obj.getPoints();
					if(pointList != null) {
						for(Point p : pointList) {
							// Identity comparison is used on purpose, so only the exact Point
							// instance matches, not an equal copy.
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

	private static float dist(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(Math.pow(x1 - x2, 2f) + Math.pow(y1 - y2, 2f));
	}

	/**
	 * Tests the point against every segment and returns the nearest hit, or null if nothing lies
	 * within dist. Curve segments start at last, so a part that does not begin with MOVE_TO leaves
	 * last null.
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
									// last only advances when the segment was hit, so a later
									// segment may start from an outdated point.
									last = end0;
								}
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
									last = end1;
								}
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
									last = end2;
								}
								break;
							case PathObject.MOVE_TO:
								last = pointList.get(0);
								// Reuses the Point variable declared in the CUBIC_TO case, whose
								// scope is the whole switch block.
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

	public synchronized List<PathSegment> cut(PathSegmentChain p, Point point) {
		// Cuts the given chain in place and always returns null.
		p.cut(point, 1.0F);
		return null;
	}

	/**
	 * first is not used. The cut is applied to a fresh chain built from the current segments, and
	 * the path is replaced with the result.
	 */
	public synchronized List<PathSegment> cut(Point point, boolean first) {
		PathSegmentChain p = new PathSegmentChain(getPathSegments());
		p.cut(point, 1.0F);
		set(createPathFromSegments(p.segs));
		return null;
	}


	/**
	 * Regenerates the native Path from parts, one subpath per part, skipping null objects.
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
			// Marks the path as built from parts rather than freshly started.
			start = false;
		}
	}

	public synchronized void drawSkeleton(Canvas canvas) {

		Line l = null;
		Line l2 = null;

		synchronized (parts) {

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
							case PathObject.QUAD_TO:
								last = pointList.get(0);
								Point cp = pointList.get(1);
								// The handle is drawn in the snap paint when its neighbouring
								// anchor and control are more than 2 px off collinear, and in the
								// normal paint otherwise.
								index = getPointIndex(last);
								if(index > -1) {
									// Indices are offsets in the flat moveable-point list.
									// Out-of-range neighbours come back null, which the null
									// checks below handle.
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
								// Each save/translate/restore pair leaves the canvas unchanged,
								// since nothing is drawn between translate and restore.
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


	public synchronized List<ArrayList<Line>> getLineSegments() {
		synchronized (parts) {
			List<ArrayList<Line>> qwopHotel = new ArrayList<>();
			// p and last are shared across every object, so each object's getLineSegments can
			// carry the running pen position to the next.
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
	 * Base for one recorded path command. The type codes match the leading field parsed in
	 * createPathFromString. Non-static inner class, so instances belong to a PathTracer.
	 */
	public abstract class PathObject {
		public final static int CLOSE = 0;
		public final static int MOVE_TO = 1;
		public final static int LINE_TO = 2;
		public final static int QUAD_TO = 3;
		public final static int CUBIC_TO = 4;
		public final static int ARC = 5;
		public final static int OVAL = 6;
		public final static int RECT = 7;
		public final static int ROUND_RECT = 8;
		public int type;

		/**
		 * Subclasses may use quality when subdividing curves into line segments.
		 */
		protected float quality = 4;

		/**
		 * Null means the object has no editable points, and callers skip such objects.
		 */
		public List<Point> getPoints() { return null; }

		public ArrayList<Line> getLineSegments(Point previous, Point last) {
			return null;
		}

		public abstract void addToPath(Path path);

		public abstract PathObject copy();
		public abstract String toSVG();
		public abstract float[] getData();

		public abstract void transform(Matrix matrix);

		// no-op by default
		public void toEPS(FileWriter fw) throws IOException {}
		public void save(FileWriter fw) throws IOException {}
		public void save(FileOutputStream fos) throws IOException {}

	}
}
