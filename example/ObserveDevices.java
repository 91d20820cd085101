/*
 * Watches the machine's USB devices from the command line. An anonymous listener prints one line
 * per attached device: the device, its vendor and product ids as four hex digits, and its speed,
 * plus the HID usage page and usage for HID devices. It prints one line per detached device.
 * Passing true to observe also reports the devices present now, and one byte from standard input
 * ends the watch.
 */
import java.io.IOException;

import usb.core.Device;
import usb.core.DeviceDescriptor;
import usb.core.DeviceObservation;
import usb.core.DeviceObserver;
import usb.core.USBListener;
import usb.windows.HIDCapabilities;
import usb.windows.HIDDevice;

/**
 * Prints the USB devices attached now, then each one attached or detached, until Enter is pressed.
 */
public class ObserveDevices {
	public static void main(String[] args) throws IOException {
		USBListener listener = new USBListener() {
			@Override
			public void deviceAdded(Device device) throws IOException {
				DeviceDescriptor descriptor = device.getDeviceDescriptor();
				String line = String.format("added   %s  %04x:%04x  %s", device, descriptor.getVendorId(),
						descriptor.getProductId(), device.getSpeed());
				if (device instanceof HIDDevice) {
					HIDCapabilities capabilities = ((HIDDevice) device).getCapabilities();
					// A device whose capabilities give no usage prints undeclared instead of a hex
					// id, so the format call never reads a null usage.
					line += "  HID usage page " + capabilities.getUsagePage() + ", usage "
							+ (capabilities.getUsage() == null ? "undeclared" : String.format("0x%02x", capabilities.getUsage().getID()));
				}
				System.out.println(line);
			}

			@Override
			public void deviceRemoved(Device device) {
				System.out.println("removed " + device);
			}
		};
		DeviceObservation observation = DeviceObserver.observe(new DeviceObservation(listener), true);
		System.out.println("Watching USB devices; press Enter to stop.");
		// Blocks the main thread until the first byte arrives; until then, listener calls print
		// lines on whichever thread delivers them.
		System.in.read();
		observation.stop();
	}
}
