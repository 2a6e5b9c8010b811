/*
 * Mutable descriptor of one device connection: an id, a display name, a host string holding
 * address and port together, and login credentials, all stored as set without parsing or
 * validation.
 */
package de.fenlenex.itraceheitelcommlib.domain;

/**
 * Connection descriptor of one HeiTel device; host is "address:port"
 */
public class CamServer {

	private long id;
	private String name;
	/**
	 * Address and port stay in one string; nothing in this class splits them.
	 */
	private String host;
	private String username;
	private String password;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
