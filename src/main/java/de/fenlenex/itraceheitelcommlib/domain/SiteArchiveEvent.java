package de.fenlenex.itraceheitelcommlib.domain;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One event of a site archive event list
 */
public class SiteArchiveEvent {

	private String reason;
	private Date timestamp;

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return the text of the event list entry
	 */
	@Override
	public String toString() {
		// A fresh SimpleDateFormat per call avoids sharing that non-thread-safe class. The
		// timestamp must be set, or formatting fails.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timestamp) + "  " + reason;
	}
}
