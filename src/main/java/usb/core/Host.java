package usb.core;

import java.io.IOException;

/**
 * The machine's USB host: its buses, and the listeners told of devices attached and detached.
 */
public interface Host {
	Bus[] getBusses() throws IOException;

	void addUSBListener(USBListener listener) throws IOException;
}
