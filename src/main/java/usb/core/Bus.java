package usb.core;

/**
 * A USB bus: one host controller and the devices behind it.
 */
public interface Bus {
	/**
	 * @return the device at that address, or null
	 */
	Device getDevice(int address);
}
