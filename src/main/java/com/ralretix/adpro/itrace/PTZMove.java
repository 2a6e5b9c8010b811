/*
 * Pan-tilt-zoom and focus commands, each carrying the lowercase string that toString returns;
 * getMove parses such strings, invert mirrors a direction and add merges two axes into a diagonal.
 */
package com.ralretix.adpro.itrace;

public enum PTZMove {
	UP("up"), DOWN("down"), LEFT("left"), RIGHT("right"), 
	UPLEFT("upleft"), UPRIGHT("upright"), DOWNLEFT("downleft"), DOWNRIGHT("downright"), 
	ZOOMIN("zoomin"), ZOOMOUT("zoomout"),
	FOCUSNEAR("focusnear"), FOCUSFAR("focusfar"),
	STOP("stop");

	private String command;
	
	private PTZMove(String command)
	{
		this.command = command;
	}
	
	public String toString()
	{
		return this.command;
	}
	
	/**
	 * Exact, case-sensitive match against each command string; an unknown string yields STOP
	 * rather than null.
	 */
	static public PTZMove getMove(String _move)
	{
		for(PTZMove move : PTZMove.values())
		{
			if( move.toString().compareTo(_move)==0)
				return move;
		}
		return PTZMove.STOP;
	}
	
	/**
	 * Only the eight directional moves are mirrored, e.g. UPLEFT gives DOWNRIGHT; zoom, focus and
	 * STOP come back unchanged.
	 */
	public PTZMove invert()
	{
		PTZMove invertMove = this;
		
		switch(this)
		{
		case UP:
			invertMove = DOWN;
			break;
		case DOWN:
			invertMove = UP;
			break;
		case RIGHT:
			invertMove = LEFT;
			break;
		case LEFT:
			invertMove = RIGHT;
			break;
		case UPLEFT:
			invertMove = DOWNRIGHT;
			break;
		case UPRIGHT:
			invertMove = DOWNLEFT;
			break;
		case DOWNLEFT:
			invertMove = UPRIGHT;
			break;
		case DOWNRIGHT:
			invertMove = UPLEFT;
			break;
		}
		
		return invertMove;
	}
	
	/**
	 * Joins a vertical and a horizontal move into a diagonal, e.g. RIGHT.add(UP) gives UPRIGHT;
	 * other pairs keep this direction, STOP yields newMove, and diagonals, zoom and focus ignore
	 * newMove.
	 */
	public PTZMove add(PTZMove newMove)
	{
		PTZMove addMove = newMove;
		
		switch(this)
		{
		case UP:
			if (newMove == LEFT)
				addMove = UPLEFT;
			else if (newMove == RIGHT)
				addMove = UPRIGHT;
			else
				addMove = UP;
			break;
		case DOWN:
			if (newMove == LEFT)
				addMove = DOWNLEFT;
			else if (newMove == RIGHT)
				addMove = DOWNRIGHT;
			else
				addMove = DOWN;
			break;
		case RIGHT:
			if (newMove == UP)
				addMove = UPRIGHT;
			else if (newMove == DOWN)
				addMove = DOWNRIGHT;
			else
				addMove = this;
			break;
		case LEFT:
			if (newMove == UP)
				addMove = UPLEFT;
			else if (newMove == DOWN)
				addMove = DOWNLEFT;
			else
				addMove = this;
			break;

		case STOP:
			break;
		default:
			addMove = this;
		}
		
		return addMove;
	}
};
