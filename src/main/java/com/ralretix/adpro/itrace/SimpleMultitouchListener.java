package com.ralretix.adpro.itrace;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.ralretix.itrace.util.Logger;

/**
 * Turns touches into a current PTZ move, a pinch scale factor and two-finger flings. Callers poll
 * getPTZMove, isFling and consumeFlingMove after events. Mode goes to DRAG on down, ZOOM on a
 * second finger more than 10 px away, and TWO_FINGER_FLING after any lift.
 */
public class SimpleMultitouchListener implements View.OnTouchListener {
    
    private static final int TWO_FINGER_FLING_DISTANCE = 150;
    private static final int TWO_FINGER_FLING = 3;
    private static final int ZOOM = 2;
    private static final int DRAG = 1;
    private static final int NONE = 0;
   
    private final float THRESHOLD = 30.0f ; // moving distance which might trigger PTZ command
    private final float PINCH_THRESHOLD = 10.0f;
    private final long FLING_THRESHOLD = 500l;  // if time between touch down and up is more than this, no fling action will execute!
    private final long FLING_X_THRESHOLD = 80; // fling detection distance for 2 finger fling
    /**
     * When more than 500 ms pass between drag moves, start is re-anchored to the last position
     * that crossed THRESHOLD. A finger that pauses then measures its direction from there.
     */
    private final long RESET_START_THRESHOLD = 500l; //Reset the Start position every time this time passes. To avoid flipping too many times.
    
    private static final String TAG = "STML";
    
    private int mode = NONE;        //current mode
    private boolean isPTZ = false;     //start of PTZ interaction
    
    private float zoomDistance = 0.0f;      //last detected zoom distance
    
    private PTZMove ptzMove = PTZMove.STOP; //discovered PTZMove, read this after MOVE to perform command
    
    private double deltaX = 0;      //read x-distence of current finger position to PTZ-command
    private double deltaY = 0;
    private PointF start = new PointF();    //center of touch surface
    private PointF lastPosition = new PointF();

    
    private final PointF startMove = new PointF();  // position move{} state was entered
    private final PointF mid = new PointF();        // center of two fingers touch surface
    private float   oldDist = 1f;                           // last zoom distance
    
    private long startTime = 0;         //system time when gesture started
    private long lastMotionTime = 0;    //system time when last touch motion was detected
    
    private boolean isVirtualJoystick = false;	//it has joystick for this camera
    
    private boolean isFling = false;                //fling performed
    private PTZMove flingMove = PTZMove.STOP;       //PTZMove for fling action
    
    private boolean executeFling = true;			//avoid fling event on unfirm 2 finger touch. some devices send touch down between first finger touch up and last finger touch up.
    
	private float scaleFactor = 1.0f;
	private float oldScaleFactor = 1.0f;
	
	public SimpleMultitouchListener() {
	}

    public void setFPS ( int _fps) {

    }
    
    /** call this before any gestures are used **/
    public void setIsVirtualJoystick (boolean _isStick){

    	this.isVirtualJoystick = _isStick;
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    /** handling touch events here **/
	    int action = event.getAction() & MotionEvent.ACTION_MASK;
	    Logger.LOGI(TAG, "Motion Event:" + action);
	    
        switch (action) {                    
        case MotionEvent.ACTION_DOWN:   
        	
        	// clean up!
        	start = null;
        	
            startMove.set(event.getX(), event.getY());
            lastPosition.set(event.getX(), event.getY()); // a start reset before the first move is this point
            mode = DRAG;
            startTime = event.getEventTime();
            lastMotionTime = startTime;
            isFling = false;    //default is no fling performed
            executeFling = true; //no event preceded the first touch down, good to handle.
            break;
        case MotionEvent.ACTION_UP:   
        	
        	ptzMove = PTZMove.STOP;
        	
            //detect fling events
            if (mode == TWO_FINGER_FLING && oldDist < TWO_FINGER_FLING_DISTANCE &&
            	spacing(event) < TWO_FINGER_FLING_DISTANCE &&
            	event.getEventTime() - startTime < FLING_THRESHOLD) //only detect fling while gesture started recently.
            {
                isFling = true;
                flingMove = detectFlingMove(event);

                return true;
            }
            // no fling: handled like a pointer up
        case MotionEvent.ACTION_POINTER_UP:
            
            executeFling = false;
            if (mode == ZOOM) {
            	// Keeps the current scale as the base for the next pinch, so scales compound
            	// across pinches.
            	this.oldScaleFactor = this.scaleFactor;
            }
            
        	isFling = false;
        	mode = TWO_FINGER_FLING; //a following touch up may complete a 2 finger fling
            zoomDistance = 0.0f;
            ptzMove = PTZMove.STOP;
            return true;
        case MotionEvent.ACTION_POINTER_DOWN: 

            // detect if it was a previous 1 finger gesture and thus couldn't be a fling event anymore.
            this.executeFling = false;
            
            oldDist = spacing(event);
	        Logger.LOGI(TAG, "Two finger distance: "+oldDist);
	        // Fingers 10 px apart or closer leave the mode unchanged. Entering ZOOM only above 10
	        // px also keeps oldDist nonzero for the scale division.
	        if (oldDist > PINCH_THRESHOLD) {
                midPoint(mid, event);
                mode = ZOOM;
	        }
            break;
        
        case MotionEvent.ACTION_MOVE:
        	if (mode == DRAG)
        	{  
        		if(!isVirtualJoystick)
				{
        			// With a virtual joystick, start is never re-anchored, so every move is
        			// measured from the first touch.
        			if (event.getEventTime() - lastMotionTime > RESET_START_THRESHOLD)
        			{
        				Logger.LOGD(TAG, "Reset start to last pos");
        				if (this.start != null)
        					this.start.set(this.lastPosition);
        				else
        					this.start = new PointF(lastPosition.x, lastPosition.y);
        			}
				}

        		lastMotionTime = event.getEventTime();

        		ptzMove = detectPTZMove(event);
        		
        		return true;
        	}
        	else if (mode == ZOOM)
        	{ 
        		this.executeFling = false;
	            float newDist = spacing(event);
	            Logger.LOGI(TAG, "Zoom dist:"+newDist );
	            // Only one zoom command is issued per pinch. ptzMove stays ZOOMIN or ZOOMOUT until
	            // a pointer up resets it to STOP. The first ZOOM move only records the reference
	            // distance.
	            if (this.zoomDistance > 0 && Math.abs(this.zoomDistance-newDist) > PINCH_THRESHOLD && ptzMove == PTZMove.STOP)
	            {
            		if (this.zoomDistance < newDist)
            		{
            			ptzMove = PTZMove.ZOOMIN;
            		}
            		else
            		{
            			ptzMove = PTZMove.ZOOMOUT;
            		}
        			Logger.LOGI(TAG, "Move-Command: " + ptzMove.toString());
        			return true;
	            }
	            else
	            {
	            	if (this.zoomDistance == 0.0f)
	            	{
	            		this.zoomDistance = newDist;
	            	}
	            }
            	
	            if (newDist > PINCH_THRESHOLD) {
	            	// scale = (realPinch / original screen pinch) * original scaleFactor
	            	// New scale = oldScaleFactor * scale
	            	this.scaleFactor = this.oldScaleFactor * (newDist/oldDist);
	            	if (this.scaleFactor < 1)
	            		this.scaleFactor = 1;
	            	
	            	return true;
	            }
        	}
            break;
        }       
        
        return false;
	}

	public float getScaleFactor()
	{
		return this.scaleFactor;
	}
	
	public float getZoomDistance()
	{
		return this.zoomDistance;
	}
	
	public double getDeltaX()
	{
		return this.deltaX;
	}
	
	public double getDeltaY()
	{
		return this.deltaY;
	}
	
	/**
	 * Inverting mirrors only directional moves. Zoom and STOP are returned as they are.
	 */
	public PTZMove getPTZMove(boolean invert)
	{
		return invert ? ptzMove.invert() : ptzMove;
	}

    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
        // With fewer than two pointers this returns 0.
        float x = 0;
        float y = 0;
        if(event.getPointerCount() > 1)
        {
	        x = event.getX(0) - event.getX(1);
	        y = event.getY(0) - event.getY(1);
        }
        return (float)Math.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
        float x = 0;
        float y = 0;
        // With one pointer the given point is left unchanged.
        if(event.getPointerCount() > 1)
        {
	        x = event.getX(0) + event.getX(1);
	        y = event.getY(0) + event.getY(1);
	        point.set(x / 2, y / 2);
        }
    }
    
    //detect PTZ move with current finger position in center of surface
    private PTZMove detectPTZMove(MotionEvent event)
    {
    	PTZMove move = PTZMove.STOP;
    	
    	if (start == null)
    	{	//instantiate Zero-Vector
            start = new PointF();
            start.set(event.getX(0), event.getY(0)); // current position equals center
    	}
    	else
            {   
            	float x = event.getX(0);
            	float y = event.getY(0);
            	
            	// Screen x grows rightward and y downward. Example: start (100,100) and finger
            	// (140,60) give RIGHT, then add(UP) makes UPRIGHT. Offsets of 30 px or less on
            	// both axes give STOP.
            	if (start.x - x < -THRESHOLD)
            		move = PTZMove.RIGHT;
            	if (start.x - x > THRESHOLD)
            		move = PTZMove.LEFT;
            	if (start.y - y < -THRESHOLD)
            		move = move.add(PTZMove.DOWN);
            	if (start.y - y > THRESHOLD)
            		move = move.add(PTZMove.UP);
            	
            	deltaX = Math.abs(start.x - x);
            	deltaY = Math.abs(start.y - y);
            	
            	// lastPosition moves only when a direction was detected, so re-anchoring returns
            	// to the last point past THRESHOLD.
            	if (move != PTZMove.STOP)
            	{
                	lastPosition.set(x, y);
            	}
            }
    	
    	return move;
    }
    
    //detect single fling move with parameter X-Coordinate of last touch position
	private PTZMove detectFlingMove(MotionEvent event) {

		PTZMove flingMove = PTZMove.STOP;

		// huge difference left to right, hard coded threshold
        if (startMove.x - event.getX(0) < -FLING_X_THRESHOLD) { //fling better then to left
            flingMove = PTZMove.LEFT;
        }
        if (startMove.x - event.getX(0) > FLING_X_THRESHOLD) {
        	flingMove = PTZMove.RIGHT;
        }
        
		return flingMove;
	}

	public boolean isFling() {
		return isFling;
	}

	/**
	 * Returns the pending fling once. Later calls get STOP until a new fling is detected.
	 */
	public PTZMove consumeFlingMove() {
		PTZMove _flingMove = flingMove;
		flingMove = PTZMove.STOP;
		isFling = false;
		return _flingMove;
	}


	//reset TouchListener
	public void reset() {
		// Leaves mode, start, zoomDistance and the joystick flag untouched.
		flingMove = PTZMove.STOP;
        isFling = false;
        isPTZ = false;

        scaleFactor = 1.0f;
        oldScaleFactor = 1.0f;
        
		startTime = 0;
        ptzMove = PTZMove.STOP;
	}
	
	public boolean isPTZ()
	{
		return isPTZ;
	}
	
	public void setPTZ(boolean isPTZ)
	{
		this.isPTZ = isPTZ;
	}
}
