package de.fenlenex.itraceheitelcommlib.domain;

/**
 * One row of the camserver_preferences table. TABLE_CREATE is built from the column constants, so
 * renaming a column constant also renames the schema column.
 */
public class CamServerViewPreferences {
	public static final String ID_COLUMN = "_id"; //$NON-NLS-1$
	public static final String PTZ_INVERT_COLUMN = "ptz_invert"; //$NON-NLS-1$
	public static final String FORCE_DIGITAL_ZOOM_COLUMN = "force_zoom"; //$NON-NLS-1$
	public static final String CAM_FLING_COLUMN = "cam_fling"; //$NON-NLS-1$

	public static final String TABLE_NAME = "camserver_preferences"; //$NON-NLS-1$

	/**
	 * The three flags are stored as INTEGER columns, and the table has no column for
	 * ptzSensitivity.
	 */
	public static final String TABLE_CREATE = "CREATE TABLE "  //$NON-NLS-1$
			+ TABLE_NAME + " ("  //$NON-NLS-1$
			+ ID_COLUMN + " integer primary key autoincrement, " //$NON-NLS-1$
			+ PTZ_INVERT_COLUMN + " INTEGER, " //$NON-NLS-1$
			+ FORCE_DIGITAL_ZOOM_COLUMN + " INTEGER, " //$NON-NLS-1$
			+ CAM_FLING_COLUMN + " INTEGER" //$NON-NLS-1$
			+ ");"; //$NON-NLS-1$

	private long id = 0;
	private boolean ptzInvert;
	private boolean forceDigitalZoom;
	/**
	 * Defaults to 4 and has no column in TABLE_CREATE.
	 */
	private int ptzSensitivity = 4;
	private boolean camFling;

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the ptzInvert
	 */
	public boolean isPtzInvert() {
		return ptzInvert;
	}

	/**
	 * @param ptzInvert the ptzInvert to set
	 */
	public void setPtzInvert(boolean ptzInvert) {
		this.ptzInvert = ptzInvert;
	}

	/**
	 * @return the forceDigitalZoom
	 */
	public boolean isForceDigitalZoom() {
		return forceDigitalZoom;
	}

	/**
	 * @param forceDigitalZoom the forceDigitalZoom to set
	 */
	public void setForceDigitalZoom(boolean forceDigitalZoom) {
		this.forceDigitalZoom = forceDigitalZoom;
	}

	/**
	 * @return the camFling
	 */
	public boolean isCamFling() {
		return camFling;
	}

	/**
	 * @param camFling the camFling to set
	 */
	public void setCamFling(boolean camFling) {
		this.camFling = camFling;
	}
}
