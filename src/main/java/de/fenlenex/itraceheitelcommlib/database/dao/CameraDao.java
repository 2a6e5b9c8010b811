package de.fenlenex.itraceheitelcommlib.database.dao;

import de.fenlenex.itraceheitelcommlib.domain.DraririxCameraInfo;
import de.fenlenex.itraceheitelcommlib.domain.PTZInformation;

import java.util.List;
import java.util.Properties;

/**
 * Both lookups take the PTZ information and URI properties along with the device id.
 */
public interface CameraDao
{
	/**
	 * Returns all cached cameras currently available
	 * 
	 * @return All cameras availbable
	 * @param ptzInfo PTZ information of the device
	 */
	public List<DraririxCameraInfo> getAllCameras(Properties objectId, PTZInformation ptzInfo, Properties uriProperties);

	/**
	 * Takes an id list in addition to the getAllCameras arguments.
	 */
	public List<DraririxCameraInfo> getAllActiveCameras(Properties object, PTZInformation ptzInfo, List<Integer> ids, Properties uriProperties);
}
