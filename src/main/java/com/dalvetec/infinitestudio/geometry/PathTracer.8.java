package com.dalvetec.infinitestudio.geometry;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import com.dalvetec.infinitestudio.image.eps.EPSUtils;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A Path that also records each drawing call as a PathObject, so the same geometry can be
 * replayed, transformed, flattened into lines or written out as SVG, EPS or binary.
 */
public class PathTracer extends Path implements Comparable<PathTracer> {

	private static final float CCW = 1.0F;

	public abstract class PathObject {
		/**
		 * Type codes are written to binary files, so existing values must not be renumbered.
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
		 * Rough segment length in path units used when flattening curves. A smaller value gives
		 * more, shorter segments.
		 */
		protected float quality = 4f;
		public int type;
		public abstract void addToPath(Path path);
		public abstract String toSVG();
		public abstract float[] getData();
		public abstract void transform(Matrix matrix);
		public abstract PathObject copy();
		/**
		 * Shapes without point lists return null here, and getLineSegments returns null by default
		 * too. Callers must handle null for Arc, Oval, Rect and RoundRect as well as MoveTo.
		 */
		public List<Point> getPoints(){ return null; }
		public ArrayList<Line> getLineSegments(Point moveToPoint, Point currentPoint){ return null; };
		public void save(FileOutputStream fos) throws IOException {};
		public void save(FileWriter writer) throws IOException {};
		public void toEPS(FileWriter writer) throws IOException {}
	}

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

		@Override
		public void save(FileOutputStream fos) throws IOException {
			// Binary layout is a 4-byte big-endian type code (ByteBuffer default order) followed
			// by the points. A reader must use the same type constants and order.
			fos.write(ByteBuffer.allocate(4).putInt(MOVE_TO).array());
			targetPoint.save(fos);
		}

		@Override
		public void save(FileWriter writer) throws IOException {
			writer.write("M: " + targetPoint.x + " " + targetPoint.y);
		}

		@Override
		public void toEPS(FileWriter writer) throws IOException {
			// EPSUtils.flip is applied to every y because EPS y grows upward, while the Android
			// canvas y grows downward.
			writer.write(targetPoint.x + " " + EPSUtils.flip(targetPoint.y) + " moveto");
			writer.write(System.getProperty("line.separator"));
		}
	}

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

		@Override
		public ArrayList<Line> getLineSegments(Point moveToPoint, Point currentPoint) {
			ArrayList<Line> lineSegments = new ArrayList<Line>();
			// The Line holds the caller's currentPoint object, which is changed in place right
			// after. Whether the Line keeps the old start depends on whether Line copies its
			// points.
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

		@Override
		public ArrayList<Line> getLineSegments(Point moveToPoint, Point currentPoint) {
			ArrayList<Line> lineSegments = new ArrayList<Line>();
			QuadraticBezier bezier = new QuadraticBezier(currentPoint.x, currentPoint.y,
					control.x, control.y, endPoint.x, endPoint.y);
			float numSegs = 0;
			Line l1 = new Line(currentPoint, control);
			Line l2 = new Line(control, endPoint);
			// The segment count is the control polygon length divided by quality, so quality is
			// the rough segment length in path units. For example, legs of 40 and 40 with quality
			// 4 give 20 segments. A polygon shorter than quality gives zero segments and adds no
			// lines at all.
			numSegs = ((l1.getLength() + l2.getLength())) / quality;
			int numSegsi = (int) numSegs;
			// prevPoint starts as the caller's currentPoint object itself, not a copy. The first
			// Line shares that object, which is overwritten with endPoint just below.
			Point prevPoint = currentPoint;
			// t runs from 0 to (n-1)/n, and the first point is the start itself, so the first Line
			// has zero length. The last Line stops short of endPoint. The end is never reached,
			// and the next command continues from endPoint.
			for (int degree = 0; degree < numSegsi; degree++) {
				Point p1 = bezier.getPointAtT((float) degree / numSegsi);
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
			// The quad is written as an EPS curveto whose two controls are the quad control and
			// endPoint. This is not the exact cubic form of the quadratic, so the EPS shape can
			// differ slightly from the drawn one.
			writer.write(control.x + " " + EPSUtils.flip(control.y) + " " + endPoint.x + " " + EPSUtils.flip(endPoint.y) + " " + endPoint.x + " " + EPSUtils.flip(endPoint.y) + " curveto");
			writer.write(System.getProperty("line.separator"));
		}
	}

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
				Point p1 = bezier.getPointAtT((float) degree / numSegsi);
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

	private class Arc extends PathObject {
		/**
		 * The caller's RectF is kept, not copied, so transform also changes the caller's
		 * rectangle.
		 */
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

		@Override
		public void transform(Matrix matrix) {
			// Only the two corners are mapped, so the result stays axis-aligned. Rotation or skew
			// does not carry over to the arc, and a flip can leave left greater than right.
			float[] data = new float[]{oval.left, oval.top, oval.right, oval.bottom};
			matrix.mapPoints(data);
			oval.set(data[0], data[1], data[2], data[3]);
		}

		@Override
		public String toSVG() {
			// Arcs have no SVG output here and return null, so callers building SVG must skip
			// null.
			return null;
		}

		@Override
		public void addToPath(Path path) {
			path.addArc(oval, startAngle, sweepAngle);
		}
	}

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

		@Override
		public String toSVG() {
			String string = "<ellipse cx=\"" + oval.centerX() + "\" cy=\"" + oval.centerY() +
					"\" rx=\"" + (oval.width() / 2f) + "\" ry=\"" + (oval.height() / 2f) + "\"/>\n";
			return string;
		}

		@Override
		public void addToPath(Path path) {
			// The stored dir is kept and saved in getData, but drawing always uses
			// counter-clockwise.
			path.addOval(oval, Path.Direction.CCW);
		}
	}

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
			path.addRect(rect, Direction.CCW);
		}
	}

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
			// Each of the four corners gets the same (rx, ry), in the eight-value layout that
			// Path.addRoundRect expects.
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
			// Radii pairs go through mapPoints as if they were points, so translation is added to
			// them too. They only scale correctly under a matrix with no translation.
			float[] data = new float[]{rect.left, rect.top, rect.right, rect.bottom,
					radii[0], radii[1], radii[2], radii[3], radii[4], radii[5], radii[6], radii[7]};
			matrix.mapPoints(data);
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
			// Rounded rectangles have no SVG output and return null.
			return null;
		}

		@Override
		public void addToPath(Path path) {
			path.addRoundRect(rect, radii, Direction.CCW);
		}
	}
}
