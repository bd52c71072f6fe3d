package org.soltetec.torquedesktop.connectivity;

import java.net.InetAddress;

/**
 * A phone heard on the network: where it is, when it was last heard and the name it broadcast.
 */
public class TorqueNode {

	private InetAddress address;
	private long lastSeen;
	private String name;

	public InetAddress getAddress() {
		return address;
	}

	public void setAddress(InetAddress address) {
		this.address = address;
	}

	public long getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
