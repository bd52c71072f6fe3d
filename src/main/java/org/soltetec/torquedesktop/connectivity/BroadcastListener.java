/*
 * Listens for UDP broadcasts on port 23123 and keeps the most recent announcement from each sender
 * whose text starts with "Torque-". run runs forever on its own thread and fills a concurrent map.
 * getAvailableNodes is called from another thread and filters that map by age.
 */
package org.soltetec.torquedesktop.connectivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class BroadcastListener extends Thread {

	private static final String TORQUE_ID = "Torque-";
	// Written by this thread, read by the sync thread.
	private ConcurrentHashMap<InetAddress, TorqueNode> recentlySeen = new ConcurrentHashMap<InetAddress, TorqueNode>();
	/**
	 * A node counts as available for 14 s after its last packet; one seen at t=0 is listed until
	 * t=13999 ms.
	 */
	private static final long TIMEOUT = 14000L;
	
	public BroadcastListener() {
		super("Broadcast Listener");

	}

	public void run() {
		while(true) {
		try {
			Thread.sleep(4000L);
			DatagramSocket dsocket;
			// The socket is bound inside the outer loop. If binding fails, for example because the
			// port is taken, the outer catch logs the error and the loop retries after the 4 s
			// sleep.
			dsocket = new DatagramSocket(23123);
			byte[] buffer = new byte[1000];
			// One packet is reused for every receive, and getLength gives the size of the current
			// datagram within the 1000-byte buffer.
			DatagramPacket incoming = new DatagramPacket(buffer, buffer.length);
			
				while(true) {
					try {
					Thread.sleep(10);
					dsocket.receive(incoming);
					String s = new String(incoming.getData(),0,incoming.getLength());
					if(s.startsWith(TORQUE_ID)) {
						// Caps the map by emptying it once it holds more than 100 senders; stale
						// entries are otherwise never removed.
						if(recentlySeen.size()>100) {
							recentlySeen.clear();
						}
						TorqueNode nd = new TorqueNode();
						nd.setAddress(incoming.getAddress());
						nd.setLastSeen(System.currentTimeMillis());
						nd.setName(s);
						
						// Entries are keyed by sender address, so a repeat broadcast replaces the
						// old entry and refreshes lastSeen. The name is the whole packet text.
						recentlySeen.put(incoming.getAddress(), nd);
						
						
					}
					} catch(Throwable t) {
						t.printStackTrace();
					}
				}
			} catch (Throwable e1) {
				e1.printStackTrace();
			}

		}
	}
	
	public TorqueNode[] getAvailableNodes() {
		ArrayList<TorqueNode> nodes = new ArrayList<TorqueNode>();
		Collection<TorqueNode> values = recentlySeen.values();
		long now = System.currentTimeMillis();
		for(TorqueNode nd : values) {
			if(now<nd.getLastSeen()+TIMEOUT) {
				nodes.add(nd);
			}
		}
		return nodes.toArray(new TorqueNode[nodes.size()]);
	}
	
}
