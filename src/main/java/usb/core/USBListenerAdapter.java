package usb.core;

import java.io.IOException;

/**
 * A {@link USBListener} that does nothing, to extend for the events one needs.
 */
public class USBListenerAdapter implements USBListener {
	@Override
	public void deviceAdded(Device device) throws IOException {
	}

	@Override
	public void deviceRemoved(Device device) throws IOException {
	}
}
