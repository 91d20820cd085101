package usb.core;

import java.io.IOException;

/**
 * A device on a USB bus, found at its address.
 */
public abstract class Device {
	private final int address;

	/**
	 * @param spi the device's service provider; an implementation that is its own passes null
	 * @param bus the bus the device is on
	 * @param address the device's address on that bus, 0 for a root hub
	 */
	public Device(DeviceSPI spi, Bus bus, int address) {
		this.address = address;
	}

	public int getAddress() {
		return address;
	}

	public abstract DeviceDescriptor getDeviceDescriptor();

	public abstract Configuration getConfiguration() throws IOException;

	public abstract Configuration getConfiguration(int index) throws IOException;

	public abstract Speed getSpeed();
}
