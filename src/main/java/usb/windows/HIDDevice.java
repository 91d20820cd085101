package usb.windows;

import java.io.IOException;
import java.util.List;

import usb.core.HID;
import usb.core.Interface;

public class HIDDevice extends DeviceImpl implements HID {

	private HIDCapabilities capabilities;
	String hidDevicePath;

	/**
	 * Reads capabilities once and caches them. The lock is on the class, so the first read is
	 * serialized across every HIDDevice, not only this one. The device is opened for reading first,
	 * since the native call needs its handle.
	 */
	public HIDCapabilities getCapabilities() throws IOException {
		synchronized (HIDDevice.class) {
			if (this.capabilities == null) {
				ensureOpen(State.READ);
				HIDCapabilities capabilities = new HIDCapabilities();
				readCapabilitiesNative(this.handle, capabilities);
				this.capabilities = capabilities;
			}
		}
		return this.capabilities;
	}

	/**
	 * Copies identity and topology from the generic device and shares its descriptor object. I/O
	 * uses the path of the first child device node. Throws when there is no child.
	 */
	public HIDDevice(DeviceImpl device, Interface hidInterface) throws IOException {
		super(device.usb, device.getDevInst(), device.getDevicePath(), device.getAddress());
		this.descriptor = device.descriptor; // share the same object
		this.hubPortNumber = device.hubPortNumber;
		this.hub = device.hub;
		this.numPorts = 0;
		this.speed = device.speed;
		List<Integer> children = getChildren(this.devInst);
		if (!children.isEmpty())
			this.hidDevicePath = Windows.getDevicePathNative(children.get(0).intValue());
		else
			throw new IOException("Could retrieve HID device path");
	}

	private native void readCapabilitiesNative(long handle, HIDCapabilities capabilities) throws IOException;

	public byte[] readInput() throws IOException {
		ensureOpen(State.READ);
		HIDCapabilities capabilities = getCapabilities();
		byte[] buffer = new byte[capabilities.getInputReportByteLength()];
		readNative(this.handle, buffer, 0, buffer.length);
		return buffer;
	}

	@Override
	protected void reopen(State newState) throws IOException {
		try {
			Windows.LOGGER.finest(String.format("[%d, %s] (re)open: %s -> %s", this.devInst, getDevicePath(), this.state, newState));
			// The old handle is closed before the new one is opened. The handle is opened on
			// hidDevicePath, not getDevicePath().
			close();
			this.handle = openNative(this.hidDevicePath, newState.isReadNeeded(), newState.isWriteNeeded());
		} catch (IOException exception) {
			throw new IOException(String.format("[%d] cannot open handle %s. %s" + this.numPorts, this.devInst,
					getDevicePath(), exception));
		}
		// Reached only when openNative succeeded, so a failed open leaves the previous state
		// recorded.
		this.state = newState;
	}
}
