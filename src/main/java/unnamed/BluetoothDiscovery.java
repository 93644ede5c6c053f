/*
 * Finds nearby devices that offer the serial-port service class, maps each host's friendly name to
 * a connection URL, then opens a stream connection to a chosen one. startDiscovery loads cached
 * devices and then either runs an inquiry or goes straight to inquiryCompleted. From there
 * searchNextDevice searches one device at a time, and each serviceSearchCompleted starts the next
 * until the listener is told the search is over. Errors reach the listener as events carrying the
 * message. After connect, sendCommand writes requests and hands back the shared input stream.
 */
package unnamed;

import com.belnelor.jamse.Event;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothDiscovery implements DiscoveryListener {
	/**
	 * The short UUID 0x1101 is the standard serial-port service class; only records offering it
	 * are reported.
	 */
	private static final UUID[] serviceUuids = new UUID[] { new UUID("1101", true) };
	private static final int[] attributeIds = new int[] { 0x100 };
	private EventListener listener;
	private Vector devices;
	/**
	 * Keyed by friendly name, so two devices with the same name keep only the last URL put.
	 */
	public Hashtable serviceUrls;
	/**
	 * Index of the next device to search; inquiryCompleted resets it to 0.
	 */
	private int nextDeviceIndex;
	private StreamConnection connection;
	private DataOutputStream output;
	private DataInputStream input;
	private DiscoveryAgent agent;
	/**
	 * Transaction id of the running service search, kept so cancelDiscovery can stop it.
	 */
	private int searchId;
	public BluetoothDiscovery(EventListener pListener) {
		listener = pListener;
		devices = new Vector();
		serviceUrls = new Hashtable();
	}
	/**
	 * Previous results are cleared first. With pRefresh true no inquiry runs and only cached
	 * devices are searched; otherwise a general inquiry adds devices through deviceDiscovered
	 * before inquiryCompleted runs.
	 */
	public final void startDiscovery(boolean pRefresh) throws BluetoothStateException {
		devices.removeAllElements();
		serviceUrls.clear();
		agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		RemoteDevice[] cached = agent.retrieveDevices(DiscoveryAgent.CACHED);
		for (int i = 0; cached != null && i < cached.length; i++) devices.addElement(cached[i]);
		if (pRefresh) inquiryCompleted(DiscoveryListener.INQUIRY_COMPLETED);
		else agent.startInquiry(DiscoveryAgent.GIAC, this);
	}
	public final void deviceDiscovered(RemoteDevice pDevice, DeviceClass pClass) {
		devices.addElement(pDevice);
	}
	/**
	 * A record whose name or URL lookup throws is reported to the listener and the loop goes on
	 * with the rest.
	 */
	public final void servicesDiscovered(int pTransID, ServiceRecord[] pRecords) {
		for (int i = 0; i < pRecords.length; i++) {
			try {
				String name = pRecords[i].getHostDevice().getFriendlyName(false);
				String url = pRecords[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
				serviceUrls.put(name, url);
			} catch (IOException e) {
				listener.receiveEvent(null, new Event(this, 2, 7, e.getMessage()));
			}
		}
	}
	/**
	 * Runs for every response code, so a device that fails its search does not stop the chain.
	 */
	public final void serviceSearchCompleted(int pTransID, int pRespCode) {
		searchNextDevice();
	}
	public final void inquiryCompleted(int pDiscType) {
		nextDeviceIndex = 0;
		searchNextDevice();
	}
	private void searchNextDevice() {
		try {
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			// Once the index passes the last device, the listener is notified instead.
			if (nextDeviceIndex < devices.size()) {
				RemoteDevice remoteDevice = (RemoteDevice) devices.elementAt(nextDeviceIndex++);
				searchId = agent.searchServices(attributeIds, serviceUuids, remoteDevice, this);
			} else listener.receiveEvent(null, new Event(this, 2, 6));
		} catch (BluetoothStateException e) {
			listener.receiveEvent(null, new Event(this, 2, 7, e.getMessage()));
		}
	}
	/**
	 * pDeviceName must be a name stored in serviceUrls by servicesDiscovered, and this must run
	 * before sendCommand.
	 */
	public final void connect(String pDeviceName) throws IOException {
		String serviceUrl = (String) serviceUrls.get(pDeviceName);
		connection = (StreamConnection) Connector.open(serviceUrl);
		input = connection.openDataInputStream();
		output = connection.openDataOutputStream();
	}
	public final DataInputStream openInput(byte[] data) throws IOException {
		return sendCommand(data, null);
	}
	/**
	 * Synchronized so two commands cannot interleave their bytes; after the flush it waits a fixed
	 * 250 ms, then returns the shared input stream for the caller to read the reply.
	 */
	public synchronized final DataInputStream sendCommand(byte[] data, byte[] pExtraData) throws IOException {
		output.write(data, 0, data.length);
		if (pExtraData != null) output.write(pExtraData, 0, pExtraData.length);
		output.flush();
		try { Thread.sleep(250); } catch (InterruptedException e) { }
		return input;
	}
	/**
	 * Stops the inquiry and the service search; with the devices dropped, their completion
	 * callbacks search no further and notify the listener.
	 */
	public final void cancelDiscovery() {
		devices.removeAllElements();
		if (agent != null) {
			agent.cancelInquiry(this);
			agent.cancelServiceSearch(searchId);
		}
	}
	/**
	 * Each close has its own try, so one failure does not skip the others; the fields keep their
	 * references.
	 */
	public final void closeConnection() {
		try { if (output != null) output.close(); } catch (IOException e) { }
		try { if (input != null) input.close(); } catch (IOException e) { }
		try { if (connection != null) connection.close(); } catch (IOException e) { }
	}
}
