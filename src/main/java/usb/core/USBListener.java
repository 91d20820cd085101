package usb.core;

import java.io.IOException;

/**
 * Told of the devices that a host finds attached or detached.
 */
public interface USBListener {
	void deviceAdded(Device device) throws IOException;

	void deviceRemoved(Device device) throws IOException;
}
