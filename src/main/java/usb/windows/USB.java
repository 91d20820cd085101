/*
 * Tracks the devices of one USB bus, identified by devInst, in an address-keyed map with the root
 * hub at address 0. scanBus takes the first child of the bus node as the root hub, rebuilds it if
 * that child changed, and lets the root hub scan downward. addDevice and removeDevice update the
 * map and notify every listener, logging listener exceptions instead of propagating them. Equality
 * and hashing use devInst only.
 */
package usb.windows;

import java.io.IOException;
import java.util.List;
import java.util.TreeMap;

import usb.core.Bus;
import usb.core.Device;
import usb.core.DeviceDescriptor;
import usb.core.Host;
import usb.core.USBListener;

public class USB implements Bus {

	private final Host host;
	private String name;
	private String devicePath;
	private int devInst;
	private final transient int busnum;
	private List<USBListener> listeners;
	/**
	 * Sorted by address; key 0 holds the root hub and keys 1 to 126 hold other devices.
	 */
	private TreeMap<Integer, DeviceImpl> devices = new TreeMap<Integer, DeviceImpl>();

	USB(Host host, int devInst, List<USBListener> listeners, int busnum) {
		this.devInst = devInst;
		this.host = host;
		this.listeners = listeners;
		this.busnum = busnum;
	}

	public int getDevInst() {
		return devInst;
	}

	public Host getHost() {
		return host;
	}

	public int getBusNum() {
		return busnum;
	}
	
	/**
	 * Built once under the instance lock; busnum 3 gives "bus3".
	 */
	public String getBusId() {
		synchronized (this) {
			if (name == null)
				name = "bus" + busnum;
			return name;			
		}		
	}	

	public Device getDevice(int address) {
		// Rejects 0, so the root hub is reachable only through getRootHub.
		if (address <= 0 || address > 126)
			throw new IllegalArgumentException("address is not in [1; 126]");
		return devices.get(address);
	}

	public Device getRootHub() {
		return devices.get(0);
	}

	public void scanBus() throws IOException {
		Windows.LOGGER.fine(String.format("[%d, %s] scanBus #%d", devInst, getDevicePath(), getBusNum()));

		final List<Integer> childs = DeviceImpl.getChildren(devInst);
		// -1 marks a bus with no child node; only the first child is taken as the root hub.
		final int rootDevInst = childs.isEmpty() ? -1 : childs.get(0).intValue();

		DeviceImpl root = devices.get(0);
		// A different child node means a new root hub, so every tracked device is dropped before
		// the root hub is rebuilt.
		if (root != null && root.getDevInst() != rootDevInst) {
			Windows.LOGGER.info(String.format("[%d, %s] root hub changed from %d to %d", devInst, root.getDevicePath(),
					root.getDevInst(), rootDevInst));
			kill();
			root = null;
		}

		if (rootDevInst != -1) {
			if (root == null) { // new or former root hub has been killed
				root = new DeviceImpl(this, rootDevInst, Windows.getDevicePathNative(rootDevInst), 0);
				addDevice(root);
			}
			root.scan();
		}
	}

	public String getDevicePath() {
		synchronized (this) {
			if (devicePath == null) {
				try {
					devicePath = Windows.getDevicePathNative(devInst);
				} catch (IOException exception) {
					// A failed native lookup is cached as the empty string and not retried.
					devicePath = "";
				}
			}
			return devicePath;
		}
	}

	synchronized void addDevice(DeviceImpl dev) {
		int address = dev.getAddress();

		// A device without an address gets the highest free one, counting down from 126; with 126
		// and 125 taken, it gets 124.
		if (address == -1)
			for (address = 126; devices.containsKey(address); --address);

		// An occupied address is overwritten, and the replacement is logged.
		if (devices.get(address) != null)
			Windows.LOGGER.severe(String.format("[bus:%d] Overriding %d with %d @%d", devInst,
					devices.get(address).getDevInst(), dev.getDevInst(), address));

		devices.put(address, dev);

		DeviceDescriptor deviceDescriptor = dev.getDeviceDescriptor();
		if (deviceDescriptor != null)
			Windows.LOGGER.fine(String.format("[bus:%d] [device:%d] (vid:%x, pid:%x) added @%d", devInst,
					dev.getDevInst(), deviceDescriptor.getVendorId(),
					deviceDescriptor.getProductId(), address));
		else
			Windows.LOGGER.fine(String.format("[bus:%d] [device:%d] added @%d", devInst, dev.getDevInst(), address));

		for (USBListener listener : listeners)
			try {
				listener.deviceAdded(dev);
			} catch (Exception e) {
				Windows.LOGGER.warning(e.getMessage());
			}
	}

	synchronized void removeDevice(DeviceImpl dev) {
		devices.remove(dev.getAddress());
		Windows.LOGGER.fine(String.format("[bus:%d] [device:%d] removed", devInst, dev.getDevInst()));

		for (USBListener listener : listeners)
			try {
				listener.deviceRemoved(dev);
			} catch (Exception e) {
				Windows.LOGGER.warning(e.getMessage());
			}
	}

	/**
	 * With listeners present, removes devices one at a time in address order so each listener sees
	 * deviceRemoved; with none, clears the map directly.
	 */
	private synchronized void kill() {
		Windows.LOGGER.warning(String.format("[bus:%d] kill root hub", devInst));

		if (listeners.size() > 0)
			while (!devices.isEmpty()) {
				removeDevice(devices.get(devices.firstKey()));
			}
		else
			devices.clear();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + devInst;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		if (devInst == ((USB) obj).devInst)
			return true;
		return false;
	}
}
