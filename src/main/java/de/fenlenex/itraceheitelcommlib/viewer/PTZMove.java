package de.fenlenex.itraceheitelcommlib.viewer;

/**
 * List of possible PTZ-MOVEMENTS simulated by buttons or joysticks
 */
public enum PTZMove
{
    /**
     * Move up, increases tilt
     */
    UP("up"),

    /**
     * Move down, decreases tilt
     */
    DOWN("down"),

    /**
     * Move left, decreases pan
     */
    LEFT("left"),

    /**
     * Move right, increases pan
     */
    RIGHT("right"),

    /**
     * UpLeft
     */
    UPLEFT("upleft"),

    /**
     * UpRight
     */
    UPRIGHT("upright"),

    /**
     * DownLeft
     */
    DOWNLEFT("downleft"),

    /**
     * DownRight
     */
    DOWNRIGHT("downright"),

    /**
     * Zoom in
     */
    ZOOMIN("zoomin"),

    /**
     * Zoom out
     */
    ZOOMOUT("zoomout"),

    /**
     * Focus near
     */
    FOCUSNEAR("focusnear"),

    /**
     * Focus far
     */
    FOCUSFAR("focusfar"),

    /**
     * Do not move
     */
    STOP("stop");

    /**
     * String command to send to I Trace
     */
    private String command;

    /**
     * Constructor, set command to send to I Trace
     *
     * @param command the command to send to I Trace
     */
    PTZMove(String command)
    {
        this.command = command;
    }

    /**
     * String representation of move
     *
     * @return String-command send to I Trace
     */
    public String toString()
    {
        // getMove() matches against this string, so changing it changes which commands are
        // recognised.
        return command;
    }

    /**
     * Retrieve move by known string command
     *
     * @param move String command of the move
     * @return Requested movement or PTZMove.STOP
     */
    public static PTZMove getMove(String move)
    {
        // do lookup in list of moves
        for (PTZMove curMove : PTZMove.values())
        {
            // return requested move by lookup
            if (curMove.toString().compareTo(move) == 0)
                return curMove;
        }

        // in default, stop movements
        return PTZMove.STOP;
    }

    /**
     * Returns the inverse movement. Only the pan and tilt<br>
     * directions are inverted, all other moves return themselves.<br>
     * @return the inverse direction than move is.
     */
    public PTZMove invert()
    {
        // Diagonals invert on both axes; zoom and focus are not swapped with their opposites.
        switch (this)
        {
            case UP:
                return DOWN;
            case DOWN:
                return UP;
            case LEFT:
                return RIGHT;
            case RIGHT:
                return LEFT;
            case UPLEFT:
                return DOWNRIGHT;
            case UPRIGHT:
                return DOWNLEFT;
            case DOWNLEFT:
                return UPRIGHT;
            case DOWNRIGHT:
                return UPLEFT;
            // Covers ZOOMIN, ZOOMOUT, FOCUSNEAR, FOCUSFAR and STOP.
            default:
                return this;
        }
    }

    /**
     * Adds the given PTZ direction to the current direction.<br>
     * E.g. called on UP with move LEFT makes out the compound
     * direction UPLEFT<br>
     * Possible direction pairs are<br>
     * UP/DOWN with LEFT/RIGHT
     *
     * @param move Move of ONE of: left, right, up or down
     * @return new move with composite direction of start move and end move
     */
    public PTZMove add(PTZMove move)
    {
        // Only perpendicular directions combine; a parallel or opposite move leaves the current
        // one unchanged, e.g. UP.add(DOWN) is UP, not STOP.
        switch (this)
        {
            case UP:
                if (move == LEFT)
                    return UPLEFT;
                if (move == RIGHT)
                    return UPRIGHT;
                // Reached for UP, DOWN, diagonals, zoom, focus, STOP or null as argument.
                return UP;
            case DOWN:
                if (move == LEFT)
                    return DOWNLEFT;
                if (move == RIGHT)
                    return DOWNRIGHT;
                return DOWN;
            case RIGHT:
                if (move == UP)
                    return UPRIGHT;
                if (move == DOWN)
                    return DOWNRIGHT;
                return RIGHT;
            case LEFT:
                if (move == UP)
                    return UPLEFT;
                if (move == DOWN)
                    return DOWNLEFT;
                return LEFT;
            // STOP adopts the argument as given, including diagonals, zoom or null.
            case STOP:
                return move;
            // Diagonals, zoom and focus ignore the argument.
            default:
                return this;
        }
    }
}
