package com.dalvetec.infinitestudio.geometry;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import com.dalvetec.infinitestudio.FileManager;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the drawn android.graphics.Path and a parallel list of recorded segments in step, so the
 * shape can be read back, copied and transformed. Every override records into parts and then calls
 * the matching super method.
 */
public class PathTracer extends Path implements Comparable<PathTracer> {

	public int id = 0;
	/**
	 * True when the next line, quad or cubic has no current subpath to extend. It is set after
	 * close, add*() shapes and addPath, and it starts out true.
	 */
	private boolean start = true;
	/**
	 * Each inner list is one subpath, opened by a move or by a standalone shape. Compound steps
	 * lock parts themselves, because the synchronized wrapper only guards single calls.
	 */
	public List<List<PathObject>> parts = Collections.synchronizedList(new ArrayList<List<PathObject>>());
	private Point lastPoint = new Point(0, 0);
	private Point lastMove = new Point(0, 0);
	
	public static final int INTERSECT = 0;
	public static final int UNION = 1;
	public static final int DIFFERENCE = 2;
	public static final int XOR = 3;

	private static final float CW = 0;
	private static final float CCW = 1;
	
	public PathTracer() {
		super();
	}
	
	/**
	 * Reads lines until END-PATH or end of stream. The first argument is overwritten before it is
	 * read, so its value is ignored. Lines with too few tokens or unparsable numbers are skipped
	 * silently. Any line starting with "V" closes the subpath.
	 */
	public PathTracer(String line, BufferedReader reader) throws IOException{
		while((line = reader.readLine()) != null && !line.startsWith("END-PATH")){
			if(line.startsWith("M: ")){
				// Splitting "M: 10 20" on the prefix gives ["", "10 20"], so the coordinates are
				// at index 1.
				String[] toks = line.split("M: ");
				if(toks.length > 1){
					String str = toks[1].trim();
					toks = str.split(" ");
					if(toks.length > 1){
						String x = toks[0].trim();
						String y = toks[1].trim();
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
		// Anything other than Direction.CW is recorded as CCW. The orientation is stored as a
		// float because the shape constructors take it that way.
		float orientation = CCW;
		if(dir.compareTo(Direction.CW) == 0){
			orientation = CW;
		}
		List<PathObject> path = new ArrayList<PathObject>();
		RectF oval = new RectF(x - radius, y - radius, x + radius, y + radius);
		path.add(new Oval(oval, orientation));
		synchronized(parts) {
			parts.add(path);
		}
		// A standalone shape ends the subpath, so a following lineTo starts a fresh one instead of
		// extending this one.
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
		path.add(new Rect(rect, orientation));
		synchronized(parts) {
			parts.add(path);
		}
		this.start = true;
		super.addRect(rect, dir);
	}

	@Override
	public synchronized void addRect(float left, float top, float right, float bottom, Direction dir) {
		float orientation = CCW;
		if(dir.compareTo(Direction.CW) == 0){
			orientation = CW;
		}
		List<PathObject> path = new ArrayList<PathObject>();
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
		path.add(new RoundRect(rect, rx, ry, orientation));
		synchronized(parts) {
			parts.add(path);
		}
		this.start = true;
		super.addRoundRect(rect, rx, ry, dir);
	}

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
		synchronized(parts) {
			// With no open subpath, an implicit subpath at (0,0) is opened first. Note that a
			// MoveTo(0,0) list is added here and moveTo(0,0) then adds a second one, so lineTo
			// lands in the second list.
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
			// Unlike lineTo, there is no empty check here. This relies on the start branch or an
			// earlier move having created a part.
			parts.get(parts.size() - 1).add(new QuadTo(x0, y0, x1, y1));
			this.start = false;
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
			// After a close the pen returns to the last move point, so relative commands
			// afterwards are measured from the subpath start.
			this.lastPoint = new Point(lastMove.x, lastMove.y);
			super.close();
		}
	}

	/**
	 * Relative commands are turned into absolute coordinates from lastPoint. For example,
	 * lastPoint (5,5) with rMoveTo(2,-1) records MoveTo(7,4).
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

	@Override
	public synchronized void rLineTo(float x, float y) {
		synchronized(parts) {
			Point point = getPreviousPoint();
			// Relative segments are not given an implicit move when start is set. With no parts at
			// all they are only drawn, not recorded.
			if(!parts.isEmpty()){
				parts.get(parts.size() - 1).add(new LineTo(point.x + x, point.y + y));
			}
			this.start = false;
			this.lastPoint = new Point(point.x + x, point.y + y);
			super.rLineTo(x, y);
		}
	}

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

	public synchronized Point getPreviousPoint(){
		return lastPoint;
	}

	@Override
	public synchronized void transform(Matrix matrix) {
		synchronized(parts) {
			// Each recorded object is transformed in place, and then the native path is
			// transformed by the same matrix, so the two stay aligned.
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
			super.rewind();
		}
	}

	@Override
	public synchronized void reset() {
		synchronized(parts) {
			this.parts.clear();
			super.reset();
		}
	}

	/**
	 * Writes a transformed copy into the target and leaves this path untouched. The target is
	 * rewound first, so its old contents are lost.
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

	public void translate(float dx, float dy){
		Matrix matrix = new Matrix();
		matrix.setTranslate(dx, dy);
		transform(matrix);
	}

	/**
	 * Flattens every subpath of the source into a single new part. Its internal moves are kept as
	 * objects, and only copies are stored.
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
	 * Replays only move, line, quad and cubic objects through the public methods. Close and the
	 * standalone shapes are dropped. When moves are excluded, the segments join the current
	 * subpath.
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
			// start is cleared so the joining lineTo extends the current subpath rather than
			// opening one at (0,0).
			Point endPoint = getStart(path.parts.get(0));
			start = false;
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
			// The points fetched here are not used, so this method changes nothing.
			getPoint(self, getPoints() - 1);
			getEnd(self, true);
			getStart(path.parts.get(0));
			getPoint(path.parts.get(0), 2);
		}
	}

	/**
	 * Counts handles per object type: quad as 3 and cubic as 2. getPoint indexes handles with
	 * these same counts, so both must change together.
	 */
	public synchronized int getPoints(){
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
							points += 3;
							break;
						case PathObject.CUBIC_TO:
							points += 2;
							break;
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
	 * The handle index is counted inside the given list only. It returns null when the index is
	 * past the end or the list is empty.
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
						if (segment == handle) {
							return new Point(data[4], data[5]);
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
	 * Returns (0,0) when the list does not begin with a move, and null when the list is empty.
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

	public synchronized Point getEndPoint(boolean ignoreClose){
		synchronized(parts) {
			if (parts.isEmpty()) {
				return null;
			}
			return getEnd(parts.get(parts.size() - 1), ignoreClose);
		}
	}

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
			// Assumes the last part is non-empty. An empty last part throws IndexOutOfBounds.
			PathObject last = objects.get(objects.size() - 1);
			return last.type == PathObject.CLOSE;
		}
	}

	public synchronized void unClose(){
		synchronized(parts) {
			// Throws when there are no parts, because no empty check is made here.
			List<PathObject> objects = parts.get(parts.size() - 1);
			PathObject last = objects.get(objects.size() - 1);
			if(last.type == PathObject.CLOSE) {
				objects.remove(objects.size() - 1);
			}
			reconstruct();
		}
	}

	/**
	 * When ignoreClose is false, trailing Close objects are skipped, so the end point is the last
	 * drawn coordinate. Otherwise a final Close yields the subpath start.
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

	public android.graphics.Rect computeBoundsByRegion(RectF bounds){
		Region region = new Region();
		// The clip bounds are truncated to int, so fractional edges are lost. The result is the
		// integer bounds of the filled area inside that clip.
		region.set((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom);
		region.setPath(this, region);
		return region.getBounds();
	}

	public synchronized void set(PathTracer path){
		if(path == null){
			return;
		}
		synchronized(parts) {
			// Both objects are locked while copying, so the source cannot change part-way and
			// leave the segments and the native path out of step.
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
			fw.flush();
			fw.close();
			out.flush();
			out.close();
		}
	}
	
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

	public abstract class PathObject {

		protected float quality = 4;

		/**
		 * These type codes are written to files by save, so changing them breaks files that were
		 * already saved.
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

		public abstract void addToPath(Path path);

		public abstract float[] getData();

		public abstract void transform(Matrix matrix);

		public abstract String toSVG();

		public ArrayList<Line> getLineSegments(Point from, Point to) { return null; }

		public void toEPS(FileWriter writer) throws IOException {}

		public void save(FileOutputStream out) throws IOException {}

		public void save(FileWriter out) throws IOException {}

		public List<Point> getPoints() {
			return null;
		}

		public abstract PathObject copy();

	}

}
