package de.fenlenex.itraceheitelcommlib.domain;

import de.fenlenex.itraceheitelcommlib.viewer.HTWebapiVersion;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Device data of the DVS. The setters keep the passed objects as they are, so later changes to the
 * passed Set show up here.
 */
public class DeviceInformation {

	private String serialNumber;
	private String name;
	private String firmwareVersion;
	private String webserverVersion;
	private Set<HTWebapiVersion> webapiVersionSet;

	/**
	 * Returns the serial number of the DVS
	 * @return the serialNumber
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Sets the serial number of the DVS
	 * @param serialNumber the serialNumber to set
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * Returns the configured/programmed DVS name
	 * @return the name of the DVS
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the configured DVS name
	 * @param name the name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the firmware version of the DVS
	 * @return the firmwareVersion
	 */
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	/**
	 * Sets the firmware version of the DVS
	 * @param firmwareVersion the firmwareVersion
	 */
	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	/**
	 * @return the webserverVersion
	 */
	public String getWebserverVersion() {
		return webserverVersion;
	}

	/**
	 * @param webserverVersion the webserverVersion to set
	 */
	public void setWebserverVersion(String webserverVersion) {
		this.webserverVersion = webserverVersion;
	}

	/**
	 *  Returns Set of {@link HTWebapiVersion} containing all Version of the Web API the DVS can handle
	 * @return the Set of {@link HTWebapiVersion}
	 */
	public Set<HTWebapiVersion> getWebapiVersionSet() {
		return webapiVersionSet;
	}

	/**
	 * Sets the Set of {@link HTWebapiVersion} containing all versions the DVS can handle
	 * @param webapiVersionSet the webapiVersionSet to set
	 */
	public void setWebapiVersionSet(Set<HTWebapiVersion> webapiVersionSet) {
		this.webapiVersionSet = webapiVersionSet;
	}

	/**
	 * Returns the best supported version
	 * @return Returns the best supported version
	 */
	public HTWebapiVersion getBestWebapiVersion() {
		// The choice is left to HTWebapiVersion.getBestVersion, which is handed null if no version
		// set was ever given.
		return HTWebapiVersion.getBestVersion(webapiVersionSet);
	}

	/**
	 * Returns whether the DVS supports Playback from its archive
	 * @return true if it does, false otherwise
	 */
	public boolean hasArchive() {
		// Without a serial number the result is false. Serials starting with TV or TQ report no
		// archive, and every other serial reports one. For example, "TV1234" gives false and
		// "AB1234" gives true.
		boolean hasArchive = false;
		if (this.serialNumber != null){
			// matches() must cover the whole serial, and (.)* accepts any tail, so this is a
			// prefix test: "TQ9" matches, "XTV1" does not.
			Pattern pattern = Pattern.compile("(TV|TQ)(.)*"); //$NON-NLS-1$
			if (pattern.matcher(getSerialNumber()).matches()) {
				hasArchive = false;
			} else if (pattern.matcher(getSerialNumber()).matches()) {
				hasArchive = false;
			} else {
				hasArchive = true;
			}
		}
		return hasArchive;
	}

}
