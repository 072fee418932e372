/*
 * Turns the raw MotionEvents a view receives into higher-level gestures and hands them to optional
 * listeners registered through the setters. The owning view forwards onTouchEvent,
 * onGenericMotionEvent and onWindowFocusChanged here, and the constructor installs a hover
 * listener; the edge thresholds are static ints that stay 0 until onWindowFocusChanged computes
 * them. Touch events go first to an Android GestureDetector for taps, double taps, long presses
 * and mouse drags, and then to handleTouchEvent when the detector does not consume them or the
 * tool is a stylus. handleTouchEvent keeps a list of Pointer objects matched by pointer id and
 * routes one-pointer gestures through onOneDown, onOneMove and onOneUp to corner, edge,
 * long-press-move, stylus, eraser or finger listeners, and two to five pointers to the
 * multi-finger listeners. Flags such as fingersInUse, the corner and edge flags, slide, out and
 * longpressed carry state between these calls and are cleared by reset and onOneCancel.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

/** Class used for consolidating multi touch into simpler gestures. */
public class GestureViewController implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /** Distance in px required to be travelled in edge view before it's no longer considered a click */
    public static int MOVE_DISTANCE;
    /** The width of the edge regions in px */
    public static int LEFT_EDGE, RIGHT_EDGE, TOP_EDGE, BOTTOM_EDGE;
    /** The maximum time in milliseconds for a tap to be considered a click */
    public static int TAP_TIME = 120;
    /** Reference to application's SharedPreferences */
    private SharedPreferences prefs;
    /** Reference to the current Android version code */
    private int androidVersion = Build.VERSION.SDK_INT;
    /** List of current Pointers */
    List<Pointer> pointers = new ArrayList<>();
    /** Flag to determine if the primary stylus button is currently pressed */
    private boolean button1Pressed = false;
    /** Flag to determine if the secondary stylus button is currently pressed */
    private boolean button2Pressed = false;
    /** Mask that store the current pressed stylus buttons */
    private int oldButtonState;
    /** Previous number of pointers. Used to track when pointers are lifted / placed */
    private int previousPCount = 0;
    /** Whether a pointer is currently hovering over the view */
    protected boolean hovering;
    /** The current number of fingers used for gestures (1 to 5 fingers) */
    private int fingersInUse = 0;
    /** Boolean store if a Pointer down event has occurred in a corner region */
    private boolean inTopLeftCorner = false;
    /**
     * At most one corner or edge flag is set per gesture, because onOneDown tests the regions in a
     * single else-if chain; reset and onOneCancel clear all of them.
     */
    private boolean inTopRightCorner = false;
    private boolean inBottomRightCorner = false;
    private boolean inBottomLeftCorner = false;
    /** Boolean store if a Pointer down event has occurred in an edge region */
    private boolean inLeftEdge = false;
    /**
     * An edge flag is set only when the down point is outside every corner that has a registered
     * listener. For example, a down at x 20, y 20 with band edges at 60 and a top-left corner
     * listener marks the corner, but without one it marks the left edge.
     */
    private boolean inTopEdge = false;
    private boolean inRightEdge = false;
    private boolean inBottomEdge = false;
    /** Boolean used to determine if a multi-touch gesture is currently sliding */
    protected boolean threeSlideVertical = false;
    /**
     * Once either slide flag is true, the other can no longer be set until the next three-finger
     * down clears both, so a three-finger drag stays locked to one axis.
     */
    protected boolean threeSlideHorizontal = false;
    /** Down positions of the two fingers of a two-finger gesture */
    protected Point downPoint1 = new Point(0, 0);
    /**
     * Both points are replaced with new objects at each two-finger down, and later moves compare
     * the live positions against them. The two-finger click is given up once any coordinate moves
     * more than dp10.
     */
    protected Point downPoint2 = new Point(0, 0);
    /** The initial down Pointer object */
    private Pointer downPointer;
    /** The initial touch time */
    private long downTime;
    /** The hit region on the screen's width and height */
    private int width, height;
    /** Used to determine if a one-finger gesture is currently sliding */
    private boolean slide = false;
    /** Used to determine if a gesture is out of its hit zone */
    private boolean out = false;
    /** Convert 10 density independent pixels to screen space*/
    private float dp10;
    /** Set when a stylus button is pressed while hovering; cleared by touch events */
    private boolean floatClick = false;
    /** Reference to the view */
    private View view;
    /** Used by the GestureDetector to consolidate certain gestures */
    private GestureDetectorCompat mDetector;
    /** Flag for using drawing longpress */
    private boolean longpressMove = false;
    /** Flag for using longpress */
    private boolean longpressed = false;
    /** The x and y coordinate of the current one-finger gesture */
    protected float downX, downY, prevX, prevY, multiDownX, multiDownY;
    /** Approximate number of history samples used per move event; 0 uses only the current sample */
    public int historySize = 5;

    /** Listeners for single UI components */
    private OnDoubleTapListener doubleTapListener;
    /**
     * Reached through GestureDetector callbacks rather than handleTouchEvent; setOnClickListener
     * writes a wrapper into this same slot, so whichever setter is called last wins.
     */
    private OnSingleTapListener singleTapListener;
    /**
     * Gates both wheel handling in onGenericMotionEvent and buttonless mouse-drag panning in
     * onScroll; when it is null, both return false.
     */
    private OnMouseScrollListener mouseScrollListener;
    /**
     * Receives the detector's show-press callback with the event unchanged.
     */
    private OnShowPressListener onShowPressListener;

    /**
     * Corner click listeners fire in onOneUp when the finger lifts without having moved more than
     * MOVE_DISTANCE from its down point.
     */
    private OnClickListener topLeftCornerClickListener,
            topRightCornerClickListener,
            bottomRightCornerClickListener,
            bottomLeftCornerClickListener;

    /**
     * Corner pull listeners get onPull on every move once the finger has gone more than
     * MOVE_DISTANCE from its down point, and onPullFinish on lift.
     */
    private OnPullListener topLeftCornerPullListener,
            topRightCornerPullListener,
            bottomRightCornerPullListener,
            bottomLeftCornerPullListener;

    /**
     * An edge pull starts when the finger moves more than MOVE_DISTANCE across the edge: along x
     * for the left and right edges, along y for the top and bottom edges. While the matching
     * RequiresLongpress flag is true, it also needs a preceding long press.
     */
    private OnPullListener leftEdgePullListener,
            rightEdgePullListener,
            topEdgePullListener,
            bottomEdgePullListener;

    /**
     * With a RequiresLongpress flag true, the edge click fires from onLongPress; with it false,
     * the click fires on lift in onOneUp when neither a slide nor a pull began.
     */
    private OnClickListener leftEdgeClickListener,
            rightEdgeClickListener,
            topEdgeClickListener,
            bottomEdgeClickListener;

    /**
     * An edge slide starts when the finger moves more than MOVE_DISTANCE along the edge: along y
     * for the left and right edges, along x for the top and bottom edges. It is tested before the
     * pull in the same move, so it wins a tie.
     */
    private OnSlideListener leftEdgeSlideListener,
            rightEdgeSlideListener,
            topEdgeSlideListener,
            bottomEdgeSlideListener;

    /** Listeners for gestures to allow for extended functions */
    private OnLongpressListener longpressListener;
    /**
     * onLongPress asks this listener whether to take over the finger and stores the answer in
     * longpressMove. That answer decides whether later moves and the lift go to it or to the
     * normal tool listeners.
     */
    private OnLongpressMoveListener longpressMoveListener;
    /**
     * Fallback for one-pointer input that is neither a handled stylus nor a handled eraser and did
     * not land in an active corner or edge region.
     */
    private OnFingerListener fingerListener;
    /**
     * Driven only by the hover listener that init installs, which exists on API 14 and above.
     */
    private HoverListener hoverListener;
    /**
     * Chosen for one-pointer input whose Pointer reports an eraser, when the stylus branch did not
     * take it.
     */
    private OnEraserListener eraserListener;
    /**
     * Receives stylus strokes together with the held state of the secondary button, plus button
     * clicks detected while hovering.
     */
    private OnStylusListener stylusListener;
    /**
     * Its presence is what puts handleTouchEvent into the two-finger state. Without it, a second
     * finger only cancels the running one-finger gesture.
     */
    private OnTwoFingerListener twoFingerListener;
    /**
     * Any one of the three three-finger listeners is enough to enter three-finger mode. This one
     * receives the pointers, and a click flag on lift when no slide was recognised.
     */
    private OnThreeFingerListener threeFingerListener;
    private OnThreeFingerSlideHorizontalListener threeFingerSlideHorizontalListener;
    private OnThreeFingerSlideVerticalListener threeFingerSlideVerticalListener;
    /**
     * Gets onDown at the fourth finger's down and again when the centroid first moves past dp10,
     * and onUp with a click flag.
     */
    private OnFourFingerListener fourFingerListener;
    /**
     * When fingersInUse is not 5, five-pointer moves fall through to the four- or three-finger
     * handling instead of reaching this listener.
     */
    private OnFiveFingerListener fiveFingerListener;

    /** Flag to determine if finger touch is a candidate for click */
    private boolean twoFingerClick, threeFingerClick, fourFingerClick;

    /** Flags set when an edge action requires a longpress */
    private boolean rightEdgeSlideRequiresLongpress = true;
    /**
     * onLongPress, onOneMove and onOneUp read these flags. A true value makes the edge action wait
     * for a long press; for example, a right-edge slide starts only after longpressed is set.
     */
    private boolean leftEdgeSlideRequiresLongpress = true;
    private boolean topEdgeSlideRequiresLongpress = true;
    private boolean bottomEdgeSlideRequiresLongpress = true;

    /**
     * For pulls, a true flag means out can only be set on an edge after onLongPress has set
     * longpressed.
     */
    private boolean rightEdgePullRequiresLongpress = true;
    private boolean leftEdgePullRequiresLongpress = true;
    private boolean topEdgePullRequiresLongpress = true;
    private boolean bottomEdgePullRequiresLongpress = true;

    /**
     * For clicks, a true flag moves the click into onLongPress and suppresses the click on lift in
     * onOneUp.
     */
    private boolean rightEdgeClickRequiresLongpress = true;
    private boolean leftEdgeClickRequiresLongpress = true;
    private boolean topEdgeClickRequiresLongpress = true;
    private boolean bottomEdgeClickRequiresLongpress = true;

    /** Whether a stylus has been used before, as stored in the preferences */
    private boolean usedStylus = false;

    /** Load preferences, compute dp10 and set up hover handling */
    private void init(Context context){
        // Preferences and dp10 are resolved once per controller from the given context.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // dp10 is 10 dp converted to pixels, e.g. 20 px at density 2. Two-, three- and four-finger
        // gestures use it to tell a still tap from a drag.
        dp10 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        // usedStylus is read only here, so it reflects the preference as it stood when this
        // controller was built.
        usedStylus = prefs.getBoolean("PREF_USED_STYLUS", false);
        // OnHoverListener needs API 14, so older devices get no hover callbacks and no stylus
        // button clicks.
        if(androidVersion >= 14) {
            view.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    int btn1Mask, btn2Mask;
                    // The named stylus button constants exist only from API 23; below that, fixed
                    // masks take their place.
                    if(androidVersion >= 23){
                        btn1Mask = MotionEvent.BUTTON_STYLUS_PRIMARY;
                        btn2Mask = MotionEvent.BUTTON_STYLUS_SECONDARY;
                    }else{
                        btn1Mask = 0x2;
                        btn2Mask = 0x4;
                    }
                    final int buttonState = event.getButtonState();
                    // pressedButtons keeps only bits that were off in the previous event and are
                    // on now. For example, old state 0 and new state btn1Mask gives btn1Mask,
                    // while a button still held gives 0 on the next event.
                    final int pressedButtons = ~oldButtonState & buttonState;
                    oldButtonState = buttonState;
                    // Because this tests newly pressed bits, the next hover event after the press
                    // takes the else branch whether or not the button is still held, and reports
                    // the click if floatClick is still set.
                    if((pressedButtons & btn1Mask) != 0){
                        button1Pressed = true;
                        floatClick = true;
                    }else{
                        // handleTouchEvent clears floatClick on every touch event, so a button
                        // pressed while hovering and followed by touching the screen reports no
                        // click.
                        if(button1Pressed && floatClick && stylusListener != null){
                            stylusListener.onButton1Click();
                        }
                        button1Pressed = false;
                    }
                    // Button 2 is tested against the whole button state, so its click is reported
                    // on the first hover event after the button is released.
                    if((buttonState & btn2Mask) != 0){
                        button2Pressed = true;
                        floatClick = true;
                    }else{
                        if(button2Pressed && floatClick && stylusListener != null) {
                            stylusListener.onButton2Click();
                        }
                        button2Pressed = false;
                    }
                    final int action = event.getAction();
                    // A separate Pointer with id 0 is filled from the hover event's first pointer
                    // and handed to the hover listener; it is not added to pointers.
                    Pointer p = new Pointer(0);
                    p.update(event, 0);
                    switch (action) {
                        case MotionEvent.ACTION_HOVER_ENTER:
                            hovering = true;
                            if(hoverListener != null){
                                hoverListener.onEnter(p);
                            }
                            break;
                        case MotionEvent.ACTION_HOVER_MOVE:
                            // Moves are forwarded only between an enter and the next exit or
                            // touch, because handleTouchEvent also clears hovering.
                            if(hoverListener != null && hovering){
                                hoverListener.onMove(p);
                            }
                            break;
                        case MotionEvent.ACTION_HOVER_EXIT:
                            hovering = false;
                            if(hoverListener != null){
                                hoverListener.onExit();
                            }
                            break;
                    }
                    // Returning false leaves the hover event to the view's own handling.
                    return false;
                }
            });
        }
    }

    /** Needs to be called by the owner the view onGenericMotionEvent */
    public boolean onGenericMotionEvent(MotionEvent event){
        // Without a scroll listener, every generic motion event is left unhandled.
        if(mouseScrollListener != null){
            // Only the first pointer's tool type is checked, and only ACTION_SCROLL events are
            // consumed.
            final boolean mouse = event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE;
            if(mouse && event.getAction() == MotionEvent.ACTION_SCROLL) {
                //Mouse scroll wheel
                final int id = event.getPointerId(0);
                // The wheel's pointer is looked up by id or appended to pointers; the next
                // ACTION_DOWN clears the list again.
                Pointer p = getPointerFromPointerId(id);
                if(p == null){
                    p = new Pointer(id);
                    pointers.add(p);
                }
                // AXIS_VSCROLL and AXIS_HSCROLL carry the wheel deltas, which are passed to the
                // listener vertical first.
                final float vScroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                final float hScroll = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
                mouseScrollListener.onScroll(p, vScroll, hScroll);
                return true;
            }
        }
        return false;
    }

    /** Needs to be called by the owner's onWindowFocusChanged. Used to calculate edge sizes */
    public void onWindowFocusChanged(boolean hasFocus) {
        // The sizes are read regardless of hasFocus. MOVE_DISTANCE and the edge values are static,
        // so they are shared by every instance and hold whatever the latest call computed.
        width = view.getWidth();
        height = view.getHeight();
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                30, view.getResources().getDisplayMetrics());
        MOVE_DISTANCE = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                5, view.getResources().getDisplayMetrics()));
        // The edge bands are 30 dp wide. For example, at density 2 in a 1080 by 1920 view,
        // LEFT_EDGE and TOP_EDGE are 60, RIGHT_EDGE is 1020 and BOTTOM_EDGE is 1860, and
        // MOVE_DISTANCE is 5 dp, or 10 px.
        LEFT_EDGE = TOP_EDGE = (int) (size);
        RIGHT_EDGE = (int) (width - size);
        BOTTOM_EDGE = (int) (height - size);
    }

    /** Set the View's OnClick using the added onSingleTap listener */
    public void setOnClickListener(final View.OnClickListener listener){
        // Replaces any earlier single-tap listener. The click fires from onSingleTapConfirmed,
        // after the detector has ruled out a double tap, and receives the controlled view.
        setOnSingleTapListener(new OnSingleTapListener() {
            @Override
            public boolean singleTap(MotionEvent event) {
                listener.onClick(view);
                return true;
            }
        });
    }

    /**
     * Gets the first look at every touch in onTouchEvent; returning true skips gesture detection
     * and handleTouchEvent for that event.
     */
    private View.OnTouchListener touchListener;
    public void setOnTouchListener(View.OnTouchListener listener){
        touchListener = listener;
    }

    /** Needs to be called by the owner the view's onTouchEvent */
    public boolean onTouchEvent(MotionEvent event) {
        if(touchListener != null){
            if(touchListener.onTouch(view, event)){
                return true;
            }
        }
        // The detector is created on the first touch, with this object as both its gesture
        // listener and its double-tap listener.
        if(mDetector == null){
            mDetector = new GestureDetectorCompat(view.getContext(), this);
            mDetector.setOnDoubleTapListener(this);
        }
        //Stylus events skip the GestureDetector; other events are handled here only if the detector doesn't consume them
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS
                || !mDetector.onTouchEvent(event)){
            // handleTouchEvent drives all one- and multi-finger tracking; the detector's result
            // only decides whether it runs for this event.
            handleTouchEvent(event);
        }
        // Always reports the touch as handled, so the view keeps receiving the rest of the
        // gesture.
        return true;
    }

    /**
     * GestureDetector overrides
     * */

    @Override
    public boolean onDown(MotionEvent event) {
        // Returning false here is one reason a down event usually falls through to
        // handleTouchEvent.
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // Only finger double taps are reported. The listener's result becomes the detector's, so
        // returning true keeps that down event away from handleTouchEvent.
        Pointer p = new Pointer(0);
        p.update(event, 0);
        if(p.isFinger() && doubleTapListener != null){
            return doubleTapListener.doubleTap(event);
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        Pointer p = new Pointer(0);
        p.update(event, 0);
        // Taps from any tool type reach the single-tap listener, unlike double taps, which are
        // limited to fingers.
        if(singleTapListener != null){
            return singleTapListener.singleTap(event);
        }
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        // Clearing longpressMove first stops a takeover from an earlier press from carrying into
        // this one. Setting longpressed lets edge slides and pulls that require a long press start
        // on later moves.
        longpressMove = false;
        longpressed = true;
        //Take over for certain edge longClicks
        boolean takenOver = false;
        // Regions are checked right, left, bottom, then top. A region takes over the press only if
        // its click, slide or pull listener is set with the matching RequiresLongpress flag. For
        // example, a press past RIGHT_EDGE with only a right slide listener keeps longpressed true
        // for onOneMove and returns early.
        if(event.getX() > RIGHT_EDGE){
            takenOver = true;
            if(rightEdgeClickRequiresLongpress && rightEdgeClickListener != null){
                rightEdgeClickListener.onClick();
                // Clearing longpressed after the click keeps onOneMove from also starting a
                // long-press slide or pull on this edge.
                longpressed = false;
            }else if(rightEdgeSlideRequiresLongpress && rightEdgeSlideListener != null){
            }else if(rightEdgePullRequiresLongpress && rightEdgePullListener != null){
            }else{
                // No qualifying listener, so the press falls on to the next region check or to the
                // normal long-press handling.
                takenOver = false;
            }
        }
        if(!takenOver && event.getX() < LEFT_EDGE){
            takenOver = true;
            if(leftEdgeClickRequiresLongpress && leftEdgeClickListener != null){
                leftEdgeClickListener.onClick();
                longpressed = false;
            }else if(leftEdgeSlideRequiresLongpress && leftEdgeSlideListener != null){
            }else if(leftEdgePullRequiresLongpress && leftEdgePullListener != null){
            }else{
                takenOver = false;
            }
        }
        if(!takenOver && event.getY() > BOTTOM_EDGE){
            takenOver = true;
            if(bottomEdgeClickRequiresLongpress && bottomEdgeClickListener != null){
                bottomEdgeClickListener.onClick();
                longpressed = false;
            }else if(bottomEdgeSlideRequiresLongpress && bottomEdgeSlideListener != null){
            }else if(bottomEdgePullRequiresLongpress && bottomEdgePullListener != null){
            }else{
                takenOver = false;
            }
        }
        if(!takenOver && event.getY() < TOP_EDGE){
            takenOver = true;
            if(topEdgeClickRequiresLongpress && topEdgeClickListener != null){
                topEdgeClickListener.onClick();
                longpressed = false;
            }else if(topEdgeSlideRequiresLongpress && topEdgeSlideListener != null){
            }else if(topEdgePullRequiresLongpress && topEdgePullListener != null){
            }else{
                takenOver = false;
            }
        }
        // A taken-over press reports nothing to the long-press or long-press-move listeners.
        if(takenOver){
            return;
        }
        Pointer p = new Pointer(0);
        p.update(event, 0);
        if(longpressMoveListener != null){
            // fingersInUse is set to 1 so that the following moves keep going through onOneMove.
            fingersInUse = 1;
            longpressMove = longpressMoveListener.onDown(p);
        }
        // The plain long-press listener fires only for fingers, and only when the long-press-move
        // listener declined the takeover or is absent.
        if(p.isFinger() && longpressListener != null && longpressMove == false){
            longpressListener.longpress(event);
        }
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent downEvent, MotionEvent thisEvent, float distanceX, float distanceY) {
        // The detector calls this for drags. Only mouse drags with no button pressed become pans;
        // anything else returns false and reaches handleTouchEvent.
        if (mouseScrollListener != null) {
            final boolean isMouse = downEvent.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE;
            if (isMouse) {
                //Mouse drag without pressed buttons pans
                final int id = downEvent.getPointerId(0);
                Pointer p = getPointerFromPointerId(id);
                if (p == null) {
                    p = new Pointer(id);
                    pointers.add(p);
                }
                boolean pressed = false;
                // getButtonState needs API 14; below that, every mouse drag is treated as
                // buttonless.
                if(androidVersion >= 14) {
                    pressed = downEvent.getButtonState() != 0;
                    pressed = pressed || thisEvent.getButtonState() != 0;
                }
                if (!pressed) {
                    // Each pan event first cancels the one-finger gesture begun by the mouse's
                    // down, so listeners see onCancel rather than a stroke.
                    onOneCancel(p);
                    mouseScrollListener.onPan(p, distanceX, distanceY);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        if(onShowPressListener != null){
            onShowPressListener.onShowPress(event);
        }
    }

    /** Consolidated version of Android's onTouchEvent onto GestureViewController's onTouchEvent */
    public void handleTouchEvent(MotionEvent event) {
        // action starts as the raw getAction value and is masked inside the loop, which drops the
        // pointer-index bits before any comparison.
        int action = event.getAction();
        // Any touch ends hovering and discards a pending hover button click.
        hovering = false;
        floatClick = false;

        //A new gesture starts with an empty pointer list
        if(action == MotionEvent.ACTION_DOWN){
            // Clearing on ACTION_DOWN stops ids from an earlier gesture, including a wheel
            // pointer, from matching the new pointers.
            pointers.clear();
        }

        // Button state is tracked here as well, so stylus strokes know whether button 2 is held.
        // oldButtonState is shared with the hover path, so each path compares against the other's
        // last state.
        if(androidVersion >= 14) {
            final int buttonState = event.getButtonState();
            final int pressedButtons = ~oldButtonState & buttonState;
            oldButtonState = buttonState;
            // The touch path uses the same masks as the hover path, tested as a newly
            // pressed edge for button 1 and as a held state for button 2.
            final int btn1Mask = androidVersion >= 23 ? MotionEvent.BUTTON_STYLUS_PRIMARY : 0x2;
            final int btn2Mask = androidVersion >= 23 ? MotionEvent.BUTTON_STYLUS_SECONDARY : 0x4;
            if ((pressedButtons & btn1Mask) != 0) {
                button1Pressed = true;
            } else {
                button1Pressed = false;
            }
            if ((buttonState & btn2Mask) != 0) {
                button2Pressed = true;
            } else {
                button2Pressed = false;
            }
        }

        // pCount counts every pointer in the event, so on ACTION_POINTER_UP it still includes the
        // finger being lifted.
        final int pCount = event.getPointerCount();
        final int lastPointerCount = pCount - 1;
        // Pointers are visited in index order and each is updated before its branch runs. The
        // multi-finger branch needs pointers.size() to equal pCount, so on a new finger's down it
        // is reached only after the new Pointer has been appended.
        for (int i = 0; i < pCount; i++) {
            action = action & MotionEvent.ACTION_MASK;
            final int id = event.getPointerId(i);
            Pointer p = getPointerFromPointerId(id);
            // An unknown id gets a new Pointer appended, so list order follows the order in which
            // ids were first seen since the last clear.
            if(p == null){
                p = new Pointer(id);
                pointers.add(p);
            }
            // Fills this Pointer from the event's sample at index i.
            p.update(event, i);
            // Records the first stylus contact under PREF_USED_STYLUS using commit, which writes
            // synchronously.
            if(usedStylus == false && p.isStylus()){
                prefs.edit().putBoolean("PREF_USED_STYLUS", true).commit();
            }
            //If only one finger then don't treat any up/down event as a finger lifting
            if(pCount == 1){
                if(action == MotionEvent.ACTION_POINTER_DOWN){
                    action = MotionEvent.ACTION_DOWN;
                }else if(action == MotionEvent.ACTION_POINTER_UP){
                    action = MotionEvent.ACTION_UP;
                }
            }
            //Handle multi-finger pointer down / up events
            if (action > MotionEvent.ACTION_OUTSIDE
                    && pCount == pointers.size()) {
                // A one-finger gesture still in progress is cancelled as soon as a multi-finger
                // down or up reaches this branch.
                if(fingersInUse == 1){
                    //Cancel one-finger gesture when a second finger touches
                    onOneCancel(p);
                }
                switch (action) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        //Another finger down, a longpress no longer applies
                        longpressed = false;
                        // The count that includes the new finger picks the gesture; a count with
                        // no listener for it leaves fingersInUse unchanged.
                        switch (pCount) {
                            case 2:
                                if(twoFingerListener != null){
                                    fingersInUse = 2;
                                    Pointer one = pointers.get(0);
                                    Pointer two = pointers.get(1);
                                    downPoint1 = new Point(one.x, one.y);
                                    downPoint2 = new Point(two.x, two.y);
                                    twoFingerClick = true;
                                    // downTime starts the TAP_TIME window for a two-finger click.
                                    downTime = System.currentTimeMillis();
                                }
                                break;
                            case 3:
                                // Any of the three listeners is enough to enter three-finger mode,
                                // but onDown and downTime are set only when the plain three-finger
                                // listener exists.
                                if(threeFingerListener != null
                                        || threeFingerSlideHorizontalListener != null
                                        || threeFingerSlideVerticalListener != null){
                                    fingersInUse = 3;
                                    // multiDownX and multiDownY are the centroid at the down, e.g.
                                    // fingers at x 100, 200 and 300 give 200; later moves compare
                                    // the current centroid against it.
                                    multiDownX = getAverageX(pointers);
                                    multiDownY = getAverageY(pointers);
                                    threeSlideVertical = false;
                                    threeSlideHorizontal = false;
                                    threeFingerClick = true;
                                    if(threeFingerListener != null){
                                        threeFingerListener.onDown(pointers);
                                        downTime = System.currentTimeMillis();
                                    }
                                }
                                break;
                            case 4:
                                if(fourFingerListener != null){
                                    fingersInUse = 4;
                                    multiDownX = getAverageX(pointers);
                                    multiDownY = getAverageY(pointers);
                                    fourFingerClick = true;
                                    downTime = System.currentTimeMillis();
                                    fourFingerListener.onDown(pointers);
                                }
                                break;
                            case 5:
                                if(fiveFingerListener != null){
                                    fingersInUse = 5;
                                    multiDownX = getAverageX(pointers);
                                    multiDownY = getAverageY(pointers);
                                    fiveFingerListener.onDown(pointers);
                                }
                                break;
                        }
                        // previousPCount holds the count at the latest pointer down. One-pointer
                        // moves and ups that arrive with fewer pointers are then ignored until a
                        // new ACTION_DOWN sets it back to 1.
                        previousPCount = pCount;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        //When a finger lifts, check for a click
                        longpressed = false;
                        // Because pCount still includes the lifting finger, case 2 means two
                        // fingers were down and one is now leaving.
                        switch (pCount) {
                            case 2:
                                if(twoFingerListener != null && fingersInUse == 2){
                                    // downTime is set by the second finger's down, so the
                                    // TAP_TIME window of 120 ms is measured from that moment.
                                    if(twoFingerClick && System.currentTimeMillis() - downTime < TAP_TIME){
                                        twoFingerListener.onClick(pointers);
                                        // reset after a two-finger click empties pointers and sets
                                        // fingersInUse to 0, so the remaining finger triggers no
                                        // further two-finger callbacks.
                                        reset();
                                    }else{
                                        twoFingerListener.onUp(pointers);
                                    }
                                }
                                break;
                            case 3:
                                if(fingersInUse == 3){
                                    // Only one three-finger listener hears the lift: an active
                                    // horizontal slide first, then an active vertical slide,
                                    // otherwise the plain listener with a click flag.
                                    if(threeFingerSlideHorizontalListener != null && threeSlideHorizontal){
                                        threeFingerSlideHorizontalListener.onUp();
                                    }else if(threeFingerSlideVerticalListener != null && threeSlideVertical){
                                        threeFingerSlideVerticalListener.onUp();
                                    }else if(threeFingerListener != null){
                                        // click is true only while no slide has started and the
                                        // lift comes within TAP_TIME of the three-finger down; for
                                        // example, 80 ms counts as a click and 150 ms does not.
                                        threeFingerListener.onUp(pointers, threeFingerClick && System.currentTimeMillis() - downTime < TAP_TIME);
                                        threeFingerClick = false;
                                    }
                                }
                                break;
                            case 4:
                                if(fourFingerListener != null && fingersInUse == 4){
                                    // fourFingerClick is cleared once the centroid moves more than
                                    // dp10, so a four-finger click needs a still and quick tap.
                                    fourFingerListener.onUp(pointers, fourFingerClick && System.currentTimeMillis() - downTime < TAP_TIME);
                                    fourFingerClick = false;
                                }
                                break;
                            case 5:
                                if(fiveFingerListener != null && fingersInUse == 5){
                                    fiveFingerListener.onUp(pointers);
                                }
                                break;
                        }
                        break;
                }
            }else{
                //Handle one-finger events and multi-finger moves
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // reset also empties pointers, so the current Pointer is appended again by
                        // the next event that carries its id.
                        reset();
                        floatClick = false;
                        downX = p.x;
                        downY = p.y;
                        downPointer = p.copy();
                        downTime = System.currentTimeMillis();
                        // onOneDown picks the region or tool listener and also sets downX and
                        // downY; downPointer is kept so ACTION_UP can replay this down.
                        onOneDown(downPointer);
                        fingersInUse = 1;
                        previousPCount = 1;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (pCount == 1 && id == 0) {
                            //Only handle move events of the first pointer in one-finger gestures
                            if (pCount < previousPCount) {
                                //Fingers dropping out too fast, wait for it to register
                                return;
                            }
                            // When historySize is above 0, the batched samples are thinned to
                            // about historySize steps. For example, 12 history samples with
                            // historySize 5 give step 3 and j values 0, 3, 6, 9 and 12, where 12
                            // selects the current sample; with 3 samples the step stays 1 and all
                            // four positions are sent.
                            if (historySize > 0) {
                                int size = event.getHistorySize();
                                int step = 1;
                                if(size > historySize){
                                    step = size / historySize + 1;
                                }
                                for(int j = 0; j < size + 1; j += step) {
                                    //The last step uses the current sample instead of history
                                    if(j == size){
                                        p.update(event, i);
                                    }else{
                                        p.updateFromHistory(event, i, j);
                                    }
                                    // j and size are passed on so the listener knows where the
                                    // sample sits in the batch; j equal to size marks the current
                                    // sample.
                                    if(fingersInUse == 1){
                                        onOneMove(p, j, size);
                                    }
                                }
                            }else{
                                p.update(event, i);
                                if(fingersInUse == 1){
                                    onOneMove(p, 0, 0);
                                }
                            }
                        } else if (pCount > 1 && i == lastPointerCount) {
                            //Send the multi-finger move once, after all pointers of the event are updated
                            float avgX = getAverageX(pointers);
                            float avgY = getAverageY(pointers);
                            // The switch uses the live count. Cases 5 and 4 fall through when
                            // fingersInUse does not match, so a gesture begun with fewer fingers
                            // keeps receiving its moves after extra fingers join.
                            switch (pCount) {
                                case 2:
                                    if(fingersInUse == 2 && twoFingerListener != null){
                                        Pointer one = pointers.get(0);
                                        Pointer two = pointers.get(1);
                                        // The two-finger gesture stays a click candidate until any
                                        // coordinate of either finger leaves a dp10 box around its
                                        // down point. Only then does onDown fire, and onMove
                                        // follows on this and every later move.
                                        if(twoFingerClick
                                                && (Math.abs(one.x - downPoint1.x) > dp10
                                                || Math.abs(one.y - downPoint1.y) > dp10
                                                || Math.abs(two.x - downPoint2.x) > dp10
                                                || Math.abs(two.y - downPoint2.y) > dp10)){
                                            twoFingerClick = false;
                                            twoFingerListener.onDown(pointers);
                                        }
                                        if(!twoFingerClick){
                                            twoFingerListener.onMove(pointers);
                                        }
                                    }
                                    break;
                                case 5:
                                    if(fingersInUse == 5 && fiveFingerListener != null){
                                        fiveFingerListener.onMove(pointers);
                                        break;
                                    }
                                    //Not a five-finger gesture, fall through to fewer fingers
                                case 4:
                                    // Reached directly with four pointers or by fall-through from
                                    // case 5; when the current gesture is not the four-finger one,
                                    // control falls through to the three-finger check.
                                    if(fingersInUse == 4 && fourFingerListener != null){
                                        if(fourFingerClick && (Math.abs(avgX - multiDownX) > dp10
                                                || Math.abs(avgY - multiDownY) > dp10
                                                || Math.abs(avgX - multiDownX) > dp10
                                                || Math.abs(avgY - multiDownY) > dp10)){
                                            fourFingerClick = false;
                                            fourFingerListener.onDown(pointers);
                                        }
                                        if(!fourFingerClick){
                                            fourFingerListener.onMove(pointers);
                                        }
                                        break;
                                    }
                                    //Not a four-finger gesture, fall through to three fingers
                                case 3:
                                    if(fingersInUse == 3){
                                        //A finger has moved, see if it qualifies as a slide event for three fingers
                                        if(threeSlideVertical == false && threeSlideHorizontal == false
                                                && threeFingerSlideHorizontalListener != null
                                                && Math.abs(avgX - multiDownX) > dp10){
                                            threeSlideHorizontal = true;
                                            threeFingerClick = false;
                                            threeFingerSlideHorizontalListener.onDown(avgX, avgY);
                                        }
                                        // The horizontal test runs first and sets its flag, so
                                        // when both axes pass dp10 in the same event the vertical
                                        // slide is not started.
                                        if(threeSlideHorizontal == false && threeSlideVertical == false
                                                && threeFingerSlideVerticalListener != null
                                                && Math.abs(avgY - multiDownY) > dp10){
                                            threeSlideVertical = true;
                                            threeFingerClick = false;
                                            threeFingerSlideVerticalListener.onDown(avgX, avgY);
                                        }
                                        // Each move goes to exactly one listener, in the same
                                        // priority order used on lift.
                                        if(threeFingerSlideHorizontalListener != null && threeSlideHorizontal){
                                            threeFingerSlideHorizontalListener.onMove(avgX, avgY);
                                        }else if(threeFingerSlideVerticalListener != null && threeSlideVertical){
                                            threeFingerSlideVerticalListener.onMove(avgX, avgY);
                                        }else if(threeFingerListener != null){
                                            threeFingerListener.onMove(pointers);
                                        }
                                    }
                                    break;
                                default:

                                    break;
                            }
                        }
                        break;
                    // Cancel is handled per pointer, so each pointer of the event triggers
                    // onOneCancel with its own tool type.
                    case MotionEvent.ACTION_CANCEL:
                        onOneCancel(p);
                        break;
                    case MotionEvent.ACTION_UP:
                        // previousPCount keeps the count of the latest pointer down, so after any
                        // multi-finger phase the final ACTION_UP leaves here without calling
                        // onOneUp or reset.
                        if(pCount < previousPCount){
                            //Fingers dropping out too fast, wait for them to register
                            return;
                        }
                        //If the one-finger gesture was interrupted, replay its down event first
                        if(fingersInUse != 1){
                            onOneDown(downPointer);
                        }
                        //Finger is lifted so complete the gesture
                        onOneUp(p);
                        reset();
                        break;
                }
            }
        }
    }

    /** Called to reset all variables */
    private void reset(){
        // Clears pointers, every one-finger region and slide flag, and twoFingerClick; the three-
        // and four-finger click flags are set again by their own downs.
        pointers.clear();
        inTopLeftCorner = false;
        inTopRightCorner = false;
        inBottomRightCorner = false;
        inBottomLeftCorner = false;
        inLeftEdge = false;
        inTopEdge = false;
        inRightEdge = false;
        inBottomEdge = false;
        slide = false;
        threeSlideVertical = false;
        threeSlideHorizontal = false;
        out = false;
        longpressed = false;
        twoFingerClick = false;
        // A fingersInUse of 0 means no gesture owns the pointers until the next ACTION_DOWN or
        // multi-finger down sets it.
        fingersInUse = 0;
    }

    /** Get the average x position of all the Pointers in a list */
    private float getAverageX(List<Pointer> pointers){
        // add is a float, so the division is floating point; an empty list returns 0 instead of
        // dividing by zero. For example, x values 10 and 30 give 20.
        float total = 0;
        float add = 0;
        for(Pointer p : pointers){
            total += p.x;
            add++;
        }
        if(add > 0) {
            return total / add;
        }
        return 0;
    }

    /** Get the average y position of all the Pointers in a list */
    private float getAverageY(List<Pointer> pointers){
        // Same as getAverageX but over y; an empty list gives 0.
        float total = 0;
        float add = 0;
        for(Pointer p : pointers){
            total += p.y;
            add++;
        }
        if(add > 0) {
            return total / add;
        }
        return 0;
    }

    /** Get a Pointer from the pointer list with the matching pointer id */
    private synchronized Pointer getPointerFromPointerId(int id){
        // Holds the locks on both this object and the list while scanning. Returns the first
        // Pointer with the id, or null, in which case callers create and append one.
        synchronized (pointers){
            for(Pointer p : pointers){
                if(p.id == id){
                    return p;
                }
            }
        }
        return null;
    }

    /** Mark that a one-finger down happened in a corner or edge region */
    public void onTopLeftCornerDown(){
        // Called by onOneDown; onOneMove and onOneUp read the flag, and reset or onOneCancel
        // clears it.
        inTopLeftCorner = true;
    }

    public void onTopRightCornerDown(){
        inTopRightCorner = true;
    }

    public void onBottomRightCornerDown(){
        inBottomRightCorner = true;
    }

    public void onBottomLeftCornerDown(){
        inBottomLeftCorner = true;
    }

    public void onLeftEdgeDown(){
        inLeftEdge = true;
    }

    public void onTopEdgeDown(){
        inTopEdge = true;
    }

    public void onRightEdgeDown(){
        inRightEdge = true;
    }

    public void onBottomEdgeDown(){
        inBottomEdge = true;
    }

    public void onTopLeftCornerMove(float deltaX, float deltaY){
    }

    public void onTopRightCornerMove(float deltaX, float deltaY){

    }

    public void onBottomRightCornerMove(float deltaX, float deltaY){

    }

    public void onBottomLeftCornerMove(float deltaX, float deltaY){

    }

    public void onLeftEdgeMove(float deltaX, float deltaY){

    }

    public void onTopEdgeMove(float deltaX, float deltaY){

    }

    public void onRightEdgeMove(float deltaX, float deltaY){

    }

    public void onBottomEdgeMove(float deltaX, float deltaY){

    }

    /** Route a one-finger down to a corner or edge region, or to the stylus, eraser or finger listener */
    public void onOneDown(Pointer p){
        // longpressed is cleared so that a long press from the previous gesture cannot unlock this
        // gesture's edge slides or pulls.
        longpressed = false;
        float x = p.x;
        float y = p.y;
        // Corners are checked before edges, and a region counts only if one of its listeners is
        // set. For example, with LEFT_EDGE and TOP_EDGE at 60, a down at x 20, y 20 with no
        // top-left corner listener but a left-edge slide listener marks the left edge.
        if((topLeftCornerClickListener != null || topLeftCornerPullListener != null) && x < LEFT_EDGE && y < TOP_EDGE){
            onTopLeftCornerDown();
        }else if((topRightCornerClickListener != null || topRightCornerPullListener != null) && x > RIGHT_EDGE && y < TOP_EDGE){
            onTopRightCornerDown();
        }else if((bottomRightCornerClickListener != null || bottomRightCornerPullListener != null) && x > RIGHT_EDGE && y > BOTTOM_EDGE){
            onBottomRightCornerDown();
        }else if((bottomLeftCornerClickListener != null || bottomLeftCornerPullListener != null) && x < LEFT_EDGE && y > BOTTOM_EDGE){
            onBottomLeftCornerDown();
        }else if((leftEdgeClickListener != null || leftEdgePullListener != null || leftEdgeSlideListener != null) && x < LEFT_EDGE){
            onLeftEdgeDown();
        }else if((topEdgeClickListener != null || topEdgePullListener != null || topEdgeSlideListener != null) && y < TOP_EDGE){
            onTopEdgeDown();
        }else if((rightEdgeClickListener != null || rightEdgePullListener != null || rightEdgeSlideListener != null) && x > RIGHT_EDGE){
            onRightEdgeDown();
        }else if((bottomEdgeClickListener != null || bottomEdgePullListener != null || bottomEdgeSlideListener != null) && y > BOTTOM_EDGE){
            onBottomEdgeDown();
        }else{
            // Outside every active region the tool decides, in order stylus (with the button 2
            // state), eraser, finger. A stylus with no stylus listener goes to the finger
            // listener.
            if(p.isStylus() && stylusListener != null){
                stylusListener.onDown(p, button2Pressed);
            }else if(p.isEraser() && eraserListener != null){
                eraserListener.onDown(p);
            }else if(fingerListener != null){
                fingerListener.onDown(p);
            }
        }
        // downX and downY become the origin for move offsets in onOneMove, and they are also set
        // when a region took the down.
        downX = x;
        downY = y;
    }

    /** Main listener for one-finger gesture tracking events */
    public void onOneMove(Pointer p, int history, int maxHistory){
        // moveX and moveY are signed offsets from the down point; for example, a down at 10, 500
        // and a move to 40, 540 give moveX 30 and moveY 40.
        float moveX = p.x - downX;
        float moveY = p.y - downY;
        float dist = UsefulMethods.dist(downX, downY, p.x, p.y);
        //Handle corner events
        if(inTopLeftCorner){
            // out latches true once dist passes MOVE_DISTANCE and stays set until reset or
            // onOneCancel. A finger drifting back therefore still counts as a pull, and onOneUp
            // finishes the pull instead of clicking.
            if(dist > MOVE_DISTANCE){
                out = true;
            }
            if(out){
                if(topLeftCornerPullListener != null){
                    // The pull distance is measured past the threshold and floored at 0; for
                    // example, dist 25 with MOVE_DISTANCE 10 gives 15.
                    topLeftCornerPullListener.onPull(dist - MOVE_DISTANCE < 0 ? 0 : dist - MOVE_DISTANCE, downX, downY, p.x, p.y);
                }
            }
        }else if(inTopRightCorner){
            if(dist > MOVE_DISTANCE){
                out = true;
            }
            if(out){
                if(topRightCornerPullListener != null){
                    topRightCornerPullListener.onPull(dist - MOVE_DISTANCE < 0 ? 0 : dist - MOVE_DISTANCE, downX, downY, p.x, p.y);
                }
            }
        }else if(inBottomRightCorner){
            if(dist > MOVE_DISTANCE){
                out = true;
            }
            if(out){
                if(bottomRightCornerPullListener != null){
                    bottomRightCornerPullListener.onPull(dist - MOVE_DISTANCE < 0 ? 0 : dist - MOVE_DISTANCE, downX, downY, p.x, p.y);
                }
            }
        }else if(inBottomLeftCorner){
            if(dist > MOVE_DISTANCE){
                out = true;
            }
            if(out){
                if(bottomLeftCornerPullListener != null){
                    bottomLeftCornerPullListener.onPull(dist - MOVE_DISTANCE < 0 ? 0 : dist - MOVE_DISTANCE, downX, downY, p.x, p.y);
                }
            }
        }
        //Handle edge events
        else if(inLeftEdge){
            // The slide test runs before the pull test, and each start needs both slide and out to
            // be false, so whichever starts first owns the gesture until lift.
            if(!slide && !out && leftEdgeSlideListener != null && Math.abs(moveY) > MOVE_DISTANCE
                    && (!leftEdgeSlideRequiresLongpress || longpressed)){
                slide = true;
                leftEdgeSlideListener.onSlideStart();
            }
            if(!slide && !out && leftEdgePullListener != null && Math.abs(moveX) > MOVE_DISTANCE
                    && (!leftEdgePullRequiresLongpress || longpressed)){
                out = true;
                leftEdgePullListener.onPullStart();
            }
            if(slide){
                // The vertical edges slide along y and pass the view height; moveY is the signed
                // offset from the down point.
                leftEdgeSlideListener.onSlide(p.y, height, moveY);
            }else if(out){
                // For the left edge, a pull is movement to the right: moveX 25 with MOVE_DISTANCE
                // 10 reports 15, and movement back toward the edge reports 0.
                leftEdgePullListener.onPull(moveX - MOVE_DISTANCE < 0 ? 0 : moveX - MOVE_DISTANCE, downX, downY, p.x, p.y);
            }
        }else if(inTopEdge){
            if(!slide && !out && topEdgeSlideListener != null && Math.abs(moveX) > MOVE_DISTANCE
                    && (!topEdgeSlideRequiresLongpress || longpressed)){
                slide = true;
                topEdgeSlideListener.onSlideStart();
            }
            if(!slide && !out && topEdgePullListener != null && Math.abs(moveY) > MOVE_DISTANCE
                    && (!topEdgePullRequiresLongpress || longpressed)){
                out = true;
                topEdgePullListener.onPullStart();
            }
            if(slide){
                topEdgeSlideListener.onSlide(p.x, width, moveX);
            }else if(out){
                topEdgePullListener.onPull(moveY - MOVE_DISTANCE < 0 ? 0 : moveY - MOVE_DISTANCE, downX, downY, p.x, p.y);
            }
        }else if(inRightEdge){
            if(!slide && !out && rightEdgeSlideListener != null && Math.abs(moveY) > MOVE_DISTANCE
                    && (!rightEdgeSlideRequiresLongpress || longpressed)){
                slide = true;
                rightEdgeSlideListener.onSlideStart();
            }
            if(!slide && !out && rightEdgePullListener != null && Math.abs(moveX) > MOVE_DISTANCE
                    && (!rightEdgePullRequiresLongpress || longpressed)){
                out = true;
                rightEdgePullListener.onPullStart();
            }
            if(slide){
                rightEdgeSlideListener.onSlide(p.y, height, moveY);
            }else if(out){
                // Right-edge pulls go leftward, so the offset expression is negated before it is
                // floored at 0; the bottom edge does the same with moveY.
                rightEdgePullListener.onPull((-(moveX - MOVE_DISTANCE)) < 0 ? 0 : (-(moveX - MOVE_DISTANCE)), downX, downY, p.x, p.y);
            }
        }else if(inBottomEdge){
            if(!slide && !out && bottomEdgeSlideListener != null && Math.abs(moveX) > MOVE_DISTANCE
                    && (!bottomEdgeSlideRequiresLongpress || longpressed)){
                slide = true;
                bottomEdgeSlideListener.onSlideStart();
            }
            if(!slide && !out && bottomEdgePullListener != null && Math.abs(moveY) > MOVE_DISTANCE
                    && (!bottomEdgePullRequiresLongpress || longpressed)){
                out = true;
                bottomEdgePullListener.onPullStart();
            }
            if(slide){
                bottomEdgeSlideListener.onSlide(p.x, width, moveX);
            }else if(out){
                bottomEdgePullListener.onPull((-(moveY - MOVE_DISTANCE)) < 0 ? 0 : (-(moveY - MOVE_DISTANCE)), downX, downY, p.x, p.y);
            }
        }else{
            // Once onLongPress has handed the finger to the long-press-move listener, moves bypass
            // the tool listeners until the lift.
            if(longpressed && longpressMoveListener != null && longpressMove){
                longpressMoveListener.onMove(p);
            }else{
                if(p.isStylus() && stylusListener != null){
                    // history and maxHistory pass through unchanged from the sampling loop in
                    // handleTouchEvent.
                    stylusListener.onMove(p, button2Pressed, history, maxHistory);
                }else if(p.isEraser() && eraserListener != null){
                    eraserListener.onMove(p, history, maxHistory);
                }else if(fingerListener != null){
                    fingerListener.onMove(p, history, maxHistory);
                }
            }
        }
        // prevX and prevY hold the last position handled by this method.
        prevX = (p.x);
        prevY = (p.y);
    }

    /** Called when one-finger gesture completes (finger lifted) */
    public void onOneUp(Pointer p){
        //Corner click listeners
        if(inTopLeftCorner){
            // A corner lift is a click if out never became true, that is, if the finger stayed
            // within MOVE_DISTANCE; otherwise it finishes the pull.
            if(!out){
                if(topLeftCornerClickListener != null){
                    topLeftCornerClickListener.onClick();
                }
            }else{
                if(topLeftCornerPullListener != null){
                    topLeftCornerPullListener.onPullFinish();
                }
            }
        }
        else if(inTopRightCorner){
            if(!out){
                if(topRightCornerClickListener != null){
                    topRightCornerClickListener.onClick();
                }
            }else{
                if(topRightCornerPullListener != null){
                    topRightCornerPullListener.onPullFinish();
                }
            }
        }
        else if(inBottomRightCorner){
            if(!out){
                if(bottomRightCornerClickListener != null){
                    bottomRightCornerClickListener.onClick();
                }
            }else{
                if(bottomRightCornerPullListener != null){
                    bottomRightCornerPullListener.onPullFinish();
                }
            }
        }
        else if(inBottomLeftCorner){
            if(!out){
                if(bottomLeftCornerClickListener != null){
                    bottomLeftCornerClickListener.onClick();
                }
            }else{
                if(bottomLeftCornerPullListener != null){
                    bottomLeftCornerPullListener.onPullFinish();
                }
            }
        }
        //Edge click listeners; longpress clicks are handled in onLongPress
        else if(inLeftEdge){
            // An edge click on lift needs no slide, no pull and a false RequiresLongpress flag.
            // With the flag true, the click was already delivered from onLongPress.
            if(!out && !slide && !leftEdgeClickRequiresLongpress){
                if(leftEdgeClickListener != null){
                    leftEdgeClickListener.onClick();
                }
            }else{
                // When finishing, the slide is checked before the pull, matching the order in
                // which they could start.
                if(slide && leftEdgeSlideListener != null){
                    leftEdgeSlideListener.onSlideFinish();
                }else if(out && leftEdgePullListener != null){
                    leftEdgePullListener.onPullFinish();
                }
            }
        }
        else if(inTopEdge){
            if(!out && !slide && !topEdgeClickRequiresLongpress){
                if(topEdgeClickListener != null){
                    topEdgeClickListener.onClick();
                }
            }else{
                if(slide && topEdgeSlideListener != null){
                    topEdgeSlideListener.onSlideFinish();
                }else if(out && topEdgePullListener != null){
                    topEdgePullListener.onPullFinish();
                }
            }
        }
        else if(inRightEdge){
            if(!out && !slide && !rightEdgeClickRequiresLongpress){
                if(rightEdgeClickListener != null){
                    rightEdgeClickListener.onClick();
                }
            }else{
                if(slide && rightEdgeSlideListener != null){
                    rightEdgeSlideListener.onSlideFinish();
                }else if(out && rightEdgePullListener != null){
                    rightEdgePullListener.onPullFinish();
                }
            }
        }
        else if(inBottomEdge){
            if(!out && !slide && !bottomEdgeClickRequiresLongpress){
                if(bottomEdgeClickListener != null){
                    bottomEdgeClickListener.onClick();
                }
            }else{
                if(slide && bottomEdgeSlideListener != null){
                    bottomEdgeSlideListener.onSlideFinish();
                }else if(out && bottomEdgePullListener != null){
                    bottomEdgePullListener.onPullFinish();
                }
            }
        }
        else{
            // A long-press takeover receives the lift itself. Otherwise the tool listener is
            // chosen again from the lifted pointer's tool type and gets onUp.
            if(longpressed && longpressMoveListener != null && longpressMove){
                longpressMoveListener.onUp(p);
            }else{
                if(p.isStylus() && stylusListener != null){
                    stylusListener.onUp(p, button2Pressed);
                }else if(p.isEraser() && eraserListener != null){
                    eraserListener.onUp(p);
                }else if(fingerListener != null){
                    fingerListener.onUp(p);
                }
            }
        }
    }

    public void onOneCancel(Pointer p){
        // A null pointer is ignored.
        if(p == null){
            return;
        }
        // Region, slide, pull and long-press state is cleared, but fingersInUse and pointers are
        // kept, so the multi-finger code that called this can carry on.
        longpressed = false;
        inTopLeftCorner = false;
        inTopRightCorner = false;
        inBottomRightCorner = false;
        inBottomLeftCorner = false;
        inLeftEdge = false;
        inTopEdge = false;
        inRightEdge = false;
        inBottomEdge = false;
        slide = false;
        out = false;
        // Only the listener that matches this pointer's tool type receives onCancel.
        if(p.isStylus() && stylusListener != null){
            stylusListener.onCancel();
        }else if(p.isEraser() && eraserListener != null){
            eraserListener.onCancel();
        }else if(fingerListener != null){
            fingerListener.onCancel();
        }
    }

    /**
     * GestureViewController specific listeners
     *
     */

    public interface OnLongpressListener{
        public void longpress(MotionEvent event);
    }

    /** Returns boolean to determine if longpressMovelistener should take over current finger */
    public interface OnLongpressMoveListener{
        /**
         * Called for each one-finger move outside any corner or edge region after a successful
         * takeover.
         */
        public void onMove(Pointer p);
        /**
         * Called from onLongPress. Returning true takes over the finger until it lifts; returning
         * false lets the plain long-press listener fire for fingers.
         */
        public boolean onDown(Pointer p);
        public void onUp(Pointer p);
    }

    /**
     * Only finger double taps reach this; the returned value tells the detector whether the event
     * was consumed.
     */
    public interface OnDoubleTapListener{
        public boolean doubleTap(MotionEvent event);
    }

    /**
     * Fires for confirmed single taps from any tool; the returned value becomes the detector's
     * result.
     */
    public interface OnSingleTapListener{
        public boolean singleTap(MotionEvent event);
    }

    public interface OnFingerListener{
        /** Single finger down outside any active corner or edge region */
        public void onDown(Pointer p);
        /**
         * history is the sample's index within the event's batch and maxHistory is the batch size;
         * both are 0 when historySize is 0, and equal values mark the current sample.
         */
        public void onMove(Pointer p, int history, int maxHistory);
        public void onUp(Pointer p);
        /** In case finger was lifted prematurely, ex: stray finger touches screen */
        public void onCancel();
    }

    public interface HoverListener{
        /**
         * onEnter and onMove receive a Pointer filled from the hover event's first pointer; onExit
         * receives nothing.
         */
        public void onEnter(Pointer p);
        public void onMove(Pointer p);
        public void onExit();
    }

    public interface OnEraserListener{
        /**
         * Same call pattern as OnFingerListener, chosen when the pointer reports an eraser and the
         * stylus branch did not take it.
         */
        public void onDown(Pointer p);
        public void onMove(Pointer p, int history, int maxHistory);
        public void onUp(Pointer p);
        public void onCancel();
    }

    public interface OnStylusListener{
        /**
         * button2 is the held state of the secondary stylus button at the time of each call.
         */
        public void onDown(Pointer p, boolean button2);
        public void onMove(Pointer p, boolean button2, int history, int maxHistory);
        public void onUp(Pointer p, boolean button2);
        /**
         * Button clicks come only from hover events: button 1 on the hover event after the press,
         * button 2 on the first hover event after the release.
         */
        public void onButton1Click();
        public void onButton2Click();
        public void onCancel();
    }

    public interface OnTwoFingerListener{
        /**
         * onDown fires only once movement beyond dp10 rules out a click, not at the second
         * finger's down.
         */
        public void onDown(List<Pointer> pointers);
        public void onMove(List<Pointer> pointers);
        public void onUp(List<Pointer> pointers);
        /**
         * onClick fires when a finger lifts within TAP_TIME of the second finger's down and
         * neither finger has moved beyond dp10; reset follows it.
         */
        public void onClick(List<Pointer> pointers);
        public void onCancel();
    }

    public interface OnThreeFingerListener{
        /**
         * onDown fires at the third finger's down. onUp reports click as true when no slide began
         * and the lift came within TAP_TIME.
         */
        public void onDown(List<Pointer> pointers);
        public void onMove(List<Pointer> pointers);
        public void onUp(List<Pointer> pointers, boolean click);
        public void onCancel();
    }

    public interface OnThreeFingerSlideHorizontalListener{
        /**
         * Coordinates are the centroid of all tracked pointers; onDown fires when the centroid's x
         * first moves more than dp10 from its down value.
         */
        public void onDown(float averageX, float averageY);
        public void onMove(float averageX, float averageY);
        public void onUp();
        public void onCancel();
    }

    public interface OnThreeFingerSlideVerticalListener{
        /**
         * Coordinates are the centroid of all tracked pointers; onDown fires when the centroid's y
         * first moves more than dp10 from its down value.
         */
        public void onDown(float averageX, float averageY);
        public void onMove(float averageX, float averageY);
        public void onUp();
        public void onCancel();
    }

    public interface OnFourFingerListener{
        /**
         * onDown is called at the fourth finger's down and again when the centroid first moves
         * beyond dp10; onMove follows only after that.
         */
        public void onDown(List<Pointer> pointers);
        public void onMove(List<Pointer> pointers);
        public void onUp(List<Pointer> pointers, boolean click);
        public void onCancel();
    }

    public interface OnFiveFingerListener{
        /**
         * Five-finger callbacks carry the full pointers list and have no click detection.
         */
        public void onDown(List<Pointer> pointers);
        public void onMove(List<Pointer> pointers);
        public void onUp(List<Pointer> pointers);
        public void onCancel();
    }

    public interface OnClickListener{
        /**
         * Used for corner and edge clicks, fired from onOneUp or onLongPress depending on the
         * region and its RequiresLongpress flag.
         */
        public boolean onClick();
    }

    public interface OnPullListener{
        public void onPullStart();
        /**
         * distance is the pull past MOVE_DISTANCE, floored at 0; downX and downY are the gesture's
         * origin, and x and y the current position.
         */
        public void onPull(float distance, float downX, float downY, float x, float y);
        public void onPullFinish();
    }

    public interface OnSlideListener{
        public void onSlideStart();
        /**
         * delta is the current position along the edge, dimension the view's height or width to
         * match, and diff the signed offset from the down point along that axis.
         */
        public void onSlide(float delta, float dimension, float diff);
        public void onSlideFinish();
    }

    public interface OnMouseScrollListener{
        /**
         * vscroll and hscroll are the wheel axis values. onPan receives the detector's scroll
         * distances, which are the previous position minus the current one.
         */
        public void onScroll(Pointer p, float vscroll, float hscroll);
        public void onPan(Pointer p, float hpan, float vpan);
    }

    public interface OnShowPressListener{
        /**
         * Called by the detector when a down has been held briefly without moving or lifting.
         */
        public void onShowPress(MotionEvent event);
    }

    /** Adds a debug listener to all listeners to test them quickly */
    private void debug(){
        // Assigns listeners that show a short toast for corner clicks, edge clicks and stylus
        // button clicks, and listeners with empty bodies for the other callbacks.
        topLeftCornerClickListener = new OnClickListener() {
            @Override
            public boolean onClick() {
                Toast.makeText(view.getContext(), "Top Left clicked", Toast.LENGTH_SHORT).show();
                return true;
            }
        };
        topRightCornerClickListener = new OnClickListener() {
            @Override
            public boolean onClick() {
                Toast.makeText(view.getContext(), "Top Right clicked", Toast.LENGTH_SHORT).show();
                return true;
            }
        };
        bottomRightCornerClickListener = new OnClickListener() {
            @Override
            public boolean onClick() {
                Toast.makeText(view.getContext(), "Bottom Right clicked", Toast.LENGTH_SHORT).show();
                return true;
            }
        };
        bottomLeftCornerClickListener = new OnClickListener() {
            @Override
            public boolean onClick() {
                Toast.makeText(view.getContext(), "Bottom Left clicked", Toast.LENGTH_SHORT).show();
                return true;
            }
        };
        topLeftCornerPullListener = new OnPullListener() {
            @Override
            public void onPullStart() {

            }

            @Override
            public void onPull(float distance, float downX, float downY, float x, float y) {

            }

            @Override
            public void onPullFinish() {

            }
        };
        topRightCornerPullListener = new OnPullListener() {
            @Override
            public void onPullStart() {

            }

            @Override
            public void onPull(float distance, float downX, float downY, float x, float y) {

            }

            @Override
            public void onPullFinish() {

            }
        };
        bottomRightCornerPullListener = new OnPullListener() {
            @Override
            public void onPullStart() {

            }

            @Override
            public void onPull(float distance, float downX, float downY, float x, float y) {

            }

            @Override
            public void onPullFinish() {

            }
        };
        bottomLeftCornerPullListener = new OnPullListener() {
            @Override
            public void onPullStart() {

            }

            @Override
            public void onPull(float distance, float downX, float downY, float x, float y) {

            }

            @Override
            public void onPullFinish() {

            }
        };
        leftEdgeClickListener = new OnClickListener() {
            @Override
            public boolean onClick() {
                Toast.makeText(view.getContext(), "Left clicked", Toast.LENGTH_SHORT).show();
                return true;
            }
        };
        leftEdgePullListener = new OnPullListener() {
            @Override
            public void onPullStart() {

            }

            @Override
            public void onPull(float distance, float downX, float downY, float x, float y) {

            }

            @Override
            public void onPullFinish() {

            }
        };
        leftEdgeSlideListener = new OnSlideListener() {
            @Override
            public void onSlideStart() {

            }

            @Override
            public void onSlide(float delta, float dimension, float diff) {

            }

            @Override
            public void onSlideFinish() {

            }
        };
        topEdgeClickListener = new OnClickListener() {
            @Override
            public boolean onClick() {
                Toast.makeText(view.getContext(), "Top clicked", Toast.LENGTH_SHORT).show();
                return true;
            }
        };
        topEdgePullListener = new OnPullListener() {
            @Override
            public void onPullStart() {

            }

            @Override
            public void onPull(float distance, float downX, float downY, float x, float y) {

            }

            @Override
            public void onPullFinish() {

            }
        };
        topEdgeSlideListener = new OnSlideListener() {
            @Override
            public void onSlideStart() {

            }

            @Override
            public void onSlide(float delta, float dimension, float diff) {

            }

            @Override
            public void onSlideFinish() {

            }
        };
        rightEdgeClickListener = new OnClickListener() {
            @Override
            public boolean onClick() {
                Toast.makeText(view.getContext(), "Right clicked", Toast.LENGTH_SHORT).show();
                return true;
            }
        };
        rightEdgePullListener = new OnPullListener() {
            @Override
            public void onPullStart() {

            }

            @Override
            public void onPull(float distance, float downX, float downY, float x, float y) {

            }

            @Override
            public void onPullFinish() {

            }
        };
        rightEdgeSlideListener = new OnSlideListener() {
            @Override
            public void onSlideStart() {

            }

            @Override
            public void onSlide(float delta, float dimension, float diff) {

            }

            @Override
            public void onSlideFinish() {

            }
        };
        bottomEdgeClickListener = new OnClickListener() {
            @Override
            public boolean onClick() {
                Toast.makeText(view.getContext(), "Bottom clicked", Toast.LENGTH_SHORT).show();
                return true;
            }
        };
        bottomEdgePullListener = new OnPullListener() {
            @Override
            public void onPullStart() {

            }

            @Override
            public void onPull(float distance, float downX, float downY, float x, float y) {

            }

            @Override
            public void onPullFinish() {

            }
        };
        bottomEdgeSlideListener = new OnSlideListener() {
            @Override
            public void onSlideStart() {

            }

            @Override
            public void onSlide(float delta, float dimension, float diff) {

            }

            @Override
            public void onSlideFinish() {

            }
        };

        stylusListener = new OnStylusListener() {
            @Override
            public void onDown(Pointer p, boolean btn2) {
            }

            @Override
            public void onMove(Pointer p, boolean btn2, int history, int maxHistory) {
            }

            @Override
            public void onUp(Pointer p, boolean btn2) {
            }

            public void onButton1Click(){
                Toast.makeText(view.getContext(), "Stylus Button 1 Clicked", Toast.LENGTH_SHORT).show();
            }

            public void onButton2Click(){
                Toast.makeText(view.getContext(), "Stylus Button 2 Clicked", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {

            }
        };
        eraserListener = new OnEraserListener() {
            @Override
            public void onDown(Pointer p) {

            }

            @Override
            public void onMove(Pointer p, int history, int maxHistory) {

            }

            @Override
            public void onUp(Pointer p) {

            }

            @Override
            public void onCancel() {

            }
        };
        fingerListener = new OnFingerListener(){
            @Override
            public void onDown(Pointer p) {

            }

            @Override
            public void onMove(Pointer p, int history, int maxHistory) {

            }

            @Override
            public void onUp(Pointer p) {

            }

            @Override
            public void onCancel() {

            }
        };
        twoFingerListener = new OnTwoFingerListener(){
            @Override
            public void onDown(List<Pointer> pointers) {
                if(pointers.size() < 2){

                }
            }

            @Override
            public void onMove(List<Pointer> pointers) {
                if(pointers.size() < 2){

                }
            }

            @Override
            public void onUp(List<Pointer> pointers) {
                if(pointers.size() < 2){

                }
            }

            @Override
            public void onClick(List<Pointer> pointers) {

            }

            @Override
            public void onCancel() {
                if(pointers.size() < 2){

                }
            }
        };
        threeFingerListener = new OnThreeFingerListener(){
            @Override
            public void onDown(List<Pointer> pointers) {
                if(pointers.size() < 3){

                }
            }

            @Override
            public void onMove(List<Pointer> pointers) {
                if(pointers.size() < 3){

                }
            }

            @Override
            public void onUp(List<Pointer> pointers, boolean click) {
                if(pointers.size() < 3){

                }
            }

            @Override
            public void onCancel() {
                if(pointers.size() < 3){

                }
            }
        };
        fourFingerListener = new OnFourFingerListener(){
            @Override
            public void onDown(List<Pointer> pointers) {
                if(pointers.size() < 4){

                }
            }

            @Override
            public void onMove(List<Pointer> pointers) {
                if(pointers.size() < 4){

                }
            }

            @Override
            public void onUp(List<Pointer> pointers, boolean click) {
                if(pointers.size() < 4){

                }
            }

            @Override
            public void onCancel() {
                if(pointers.size() < 4){

                }
            }
        };
        fiveFingerListener = new OnFiveFingerListener(){
            @Override
            public void onDown(List<Pointer> pointers) {
                if(pointers.size() < 5){

                }
            }

            @Override
            public void onMove(List<Pointer> pointers) {
                if(pointers.size() < 5){

                }
            }

            @Override
            public void onUp(List<Pointer> pointers) {
                if(pointers.size() < 5){

                }
            }

            @Override
            public void onCancel() {
                if(pointers.size() < 5){

                }
            }
        };
    }

    /**
     * Class constructor
     */

    public GestureViewController(View v){
        // view must be set before init runs, because init installs the hover listener on it; the
        // gesture detector is created later, on the first touch.
        view = v;
        init(v.getContext());
    }

    /**
     * Listener methods
     * */

    public void setOnLongpressListener(OnLongpressListener l){
        longpressListener = l;
    }

    public void setOnLongpressMoveListener(OnLongpressMoveListener l){
        longpressMoveListener = l;
    }

    public void setOnDoubleTapListener(OnDoubleTapListener l){
        doubleTapListener = l;
    }

    /**
     * setOnClickListener writes this same slot, so the later of the two calls wins.
     */
    public void setOnSingleTapListener(OnSingleTapListener l){
        singleTapListener = l;
    }

    public void setFingerListener(OnFingerListener l){
        // Passing null sends plain finger input nowhere, since every call site checks for null.
        fingerListener = l;
    }

    public void setHoverListener(HoverListener l){
        hoverListener = l;
    }

    public void setEraserListener(OnEraserListener l){
        eraserListener = l;
    }

    public void setStylusListener(OnStylusListener l){
        stylusListener = l;
    }

    public void setTwoFingerListener(OnTwoFingerListener l){
        // Setting or clearing this decides whether the next second-finger down starts a two-finger
        // gesture.
        twoFingerListener = l;
    }

    public void setThreeFingerListener(OnThreeFingerListener l){
        threeFingerListener = l;
    }

    public void setThreeFingerSlideHorizontalListener(OnThreeFingerSlideHorizontalListener l){
        threeFingerSlideHorizontalListener = l;
    }

    public void setThreeFingerSlideVerticalListener(OnThreeFingerSlideVerticalListener l){
        threeFingerSlideVerticalListener = l;
    }

    public void setFourFingerListener(OnFourFingerListener l){
        fourFingerListener = l;
    }

    public void setFiveFingerListener(OnFiveFingerListener l){
        fiveFingerListener = l;
    }

    public void setTopLeftCornerClickListener(OnClickListener l){
        topLeftCornerClickListener = l;
    }

    public void setTopRightCornerClickListener(OnClickListener l){
        topRightCornerClickListener = l;
    }

    public void setBottomRightCornerClickListener(OnClickListener l){
        bottomRightCornerClickListener = l;
    }

    public void setBottomLeftClickListener(OnClickListener l){
        bottomLeftCornerClickListener = l;
    }

    public void setTopLeftPullListener(OnPullListener l){
        topLeftCornerPullListener = l;
    }

    public void setTopRightCornerPullListener(OnPullListener l){
        topRightCornerPullListener = l;
    }

    public void setBottomRightPullListener(OnPullListener l){
        bottomRightCornerPullListener = l;
    }

    /**
     * This overload takes an OnPullListener and sets the bottom-left corner pull listener; Java
     * chooses it over the click version by the argument type.
     */
    public void setBottomLeftClickListener(OnPullListener l){
        bottomLeftCornerPullListener = l;
    }

    public void setLeftEdgeClickListener(OnClickListener l){
        leftEdgeClickListener = l;
    }

    public void setTopEdgeClickListener(OnClickListener l){
        topEdgeClickListener = l;
    }

    public void setRightEdgeClickListener(OnClickListener l){
        rightEdgeClickListener = l;
    }

    public void setBottomEdgeClickListener(OnClickListener l){
        bottomEdgeClickListener = l;
    }

    /**
     * Registering any edge listener makes onOneDown claim downs inside that edge band, so those
     * downs no longer reach the finger, stylus or eraser listeners.
     */
    public void setLeftEdgePullListener(OnPullListener l){
        leftEdgePullListener = l;
    }

    public void setTopEdgePullListener(OnPullListener l){
        topEdgePullListener = l;
    }

    public void setRightEdgePullListener(OnPullListener l){
        rightEdgePullListener = l;
    }

    public void setBottomEdgePullListener(OnPullListener l){
        bottomEdgePullListener = l;
    }

    public void setLeftEdgeSlideListener(OnSlideListener l){
        leftEdgeSlideListener = l;
    }

    public void setTopEdgeSlideListener(OnSlideListener l){
        topEdgeSlideListener = l;
    }

    public void setRightEdgeSlideListener(OnSlideListener l){
        rightEdgeSlideListener = l;
    }

    public void setBottomEdgeSlideListener(OnSlideListener l){
        bottomEdgeSlideListener = l;
    }

    /**
     * Without this listener, wheel events and buttonless mouse drags get no special handling.
     */
    public void setMouseScrollListener(OnMouseScrollListener l){
        mouseScrollListener = l;
    }

    public void setOnShowPressListener(OnShowPressListener l){
        onShowPressListener = l;
    }
}
