/*
 * Drives the Windows host through the native library by rewriting the device tree file and
 * checking what listeners, buses and devices report. node() formats one numbered section,
 * writeTree swaps the whole file in, and Recorder queues each event as added or removed with the
 * vendor and product ids. Tests share the host from HostFactory, and its watcher rescans about
 * once a second. So a test that changes the tree writes TREE back and drains the events its
 * changes cause, so they cannot reach the next test.
 */
package usb.windows;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import usb.core.Bus;
import usb.core.Device;
import usb.core.DeviceObservation;
import usb.core.DeviceObserver;
import usb.core.HostFactory;
import usb.core.Speed;
import usb.core.USBListener;
import usb.core.USBListenerAdapter;

/**
 * The jobs through the host, the native library and the stand-in for Windows, on the device tree
 * file that MF_USB_DEVICES names (set by the build). Each test leaves the tree as it found it.
 */
public class WindowsHostTest {
	private static final String HUB = "{f18a0e88-c30c-11d0-8815-00a0c906bed8}";
	private static final String USB_DEVICE = "{a5dcbf10-6530-11d2-901f-00c04fb951ed}";
	/**
	 * Prefix of each node's driver line; getDriverKeyName returns what follows driver=, as the
	 * disk checks assert.
	 */
	private static final String DRIVER = "driver={36fc9e60-c465-11cf-8056-444553540000}\\";
	/**
	 * Shared by the keyboard and the mouse, so both read interface class 3 at interface 0,
	 * alternate 0.
	 */
	private static final String HID_CONFIGURATION = "configuration=09 02 22 00 01 01 00 a0 32 09 04 00 00 01 03 01 01 00"
			+ " 09 21 10 01 00 01 22 41 00 07 05 81 03 08 00 0a";

	// a controller, its root hub, an external hub with a keyboard behind it, a flash disk, and a
	// mouse whose HID collection node is missing
	private static final String TREE = node(1, 0, "controller", "\\\\?\\pci#ven_8086&dev_a36d#3&1#{3abf6f2d-71c4-462a-8a92-1e6861e6af27}")
			+ node(2, 1, "hub", "\\\\?\\usb#root_hub20#4&1#" + HUB, DRIVER + "0001", "ports=4")
			+ node(3, 2, "hub", "\\\\?\\usb#vid_05e3&pid_0608#5&1#" + HUB, DRIVER + "0002", "ports=4", "port=1", "address=1",
					"speed=2", "device=12 01 00 02 09 00 01 40 e3 05 08 06 60 60 00 01 00 01",
					"configuration=09 02 19 00 01 01 00 e0 32 09 04 00 00 01 09 00 00 00 07 05 81 03 01 00 0c")
			+ node(4, 3, "device", "\\\\?\\usb#vid_046d&pid_c31c#6&1#" + USB_DEVICE, DRIVER + "0003", "port=2", "address=2",
					"speed=0", "device=12 01 10 01 00 00 00 08 6d 04 1c c3 00 01 01 02 00 01", HID_CONFIGURATION,
					"string.2=USB Keyboard")
			+ node(5, 4, "hid", "\\\\?\\hid#vid_046d&pid_c31c#7&1#{4d1e55b2-f16f-11cf-88cb-001111000030}", "UsagePage=7",
					"Usage=0xE0", "InputReportByteLength=9", "NumberInputButtonCaps=2", "input=00 00 00 04 00 00 00 00 00")
			+ node(6, 2, "device", "\\\\?\\usb#vid_1234&pid_5678#01#" + USB_DEVICE, DRIVER + "0004", "port=2", "address=3",
					"speed=2", "device=12 01 00 02 00 00 00 40 34 12 78 56 00 01 01 02 03 01",
					"configuration=09 02 20 00 01 01 00 80 32 09 04 00 00 02 08 06 50 00 07 05 81 02 00 02 00 07 05 02 02 00 02 00",
					"input=55 53 42 53")
			+ node(7, 2, "device", "\\\\?\\usb#vid_046d&pid_c077#02#" + USB_DEVICE, DRIVER + "0005", "port=3", "address=4",
					"speed=1", "device=12 01 00 02 00 00 00 08 6d 04 77 c0 00 01 01 02 00 01", HID_CONFIGURATION);

	/**
	 * A device on the root hub's fourth port that TREE lacks: appending it to TREE plugs it in,
	 * and writing TREE alone unplugs it. Its address 5 is what the cleanup loop waits on.
	 */
	private static final String PLUGGED = node(8, 2, "device", "\\\\?\\usb#vid_1234&pid_9999#03#" + USB_DEVICE,
			DRIVER + "0006", "port=4", "address=5", "speed=2", "device=12 01 00 02 00 00 00 40 34 12 99 99 00 01 00 00 00 01",
			"configuration=09 02 12 00 01 01 00 80 32 09 04 00 00 00 ff 00 00 00");

	/**
	 * Writes a bracketed devInst, then parent, kind and path lines, then each extra line as given,
	 * each ending in a newline.
	 */
	private static String node(int devInst, int parent, String kind, String path, String... lines) {
		StringBuilder node = new StringBuilder().append('[').append(devInst).append("]\nparent=").append(parent)
				.append("\nkind=").append(kind).append("\npath=").append(path).append('\n');
		for (String line : lines)
			node.append(line).append('\n');
		return node.toString();
	}

	// replaced whole, so that the stand-in never reads half a file
	private static void writeTree(String tree) throws IOException {
		// Paths.get throws NullPointerException when MF_USB_DEVICES is unset, so these tests need
		// the build's environment.
		Path file = Paths.get(System.getenv("MF_USB_DEVICES"));
		// Keeping the new file in the same directory puts it on the same file store, which
		// ATOMIC_MOVE needs to rename rather than copy.
		Path next = file.resolveSibling(file.getFileName() + ".next");
		Files.write(next, tree.getBytes(StandardCharsets.UTF_8));
		// REPLACE_EXISTING lets the rename overwrite the old tree; where the move can't be atomic,
		// Files.move throws AtomicMoveNotSupportedException instead.
		Files.move(next, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
	}

	@BeforeClass
	public static void writeInitialTree() throws IOException {
		// Every test then starts from TREE, whatever the file held before.
		writeTree(TREE);
	}

	/** Records the events as "added vid:pid" or "removed vid:pid", and the devices by vid:pid. */
	static class Recorder implements USBListener {
		/**
		 * A blocking queue lets tests wait with poll for events delivered on the watcher thread.
		 */
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		/**
		 * Keyed by vendor:product, so a later device with the same ids replaces the earlier entry;
		 * removed devices stay.
		 */
		final Map<String, Device> devices = new HashMap<String, Device>();

		/**
		 * Four lower-case hex digits per id, for example vendor 0x46D becomes 046d, matching the
		 * keys the tests look up.
		 */
		static String id(Device device) {
			return String.format("%04x:%04x", device.getDeviceDescriptor().getVendorId(),
					device.getDeviceDescriptor().getProductId());
		}

		@Override
		public void deviceAdded(Device device) {
			// The device is stored before its event is queued, and the queue's add happens-before
			// the matching poll, so a test that has seen the event finds the device.
			devices.put(id(device), device);
			events.add("added " + id(device));
		}

		@Override
		public void deviceRemoved(Device device) {
			events.add("removed " + id(device));
		}
	}

	@Test
	public void initialScanReportsTheAttachedDevicesWithTheirDetails() throws Exception {
		Recorder recorder = new Recorder();
		// With true, the devices attached now are reported; by the time stop returns, exactly four
		// events are expected.
		DeviceObservation observation = DeviceObserver.observe(new DeviceObservation(recorder), true);
		observation.stop();
		// The message shows the queued events when the count is wrong.
		assertEquals(recorder.events.toString(), 4, recorder.events.size());

		DeviceImpl hub = (DeviceImpl) recorder.devices.get("05e3:0608");
		assertEquals(4, hub.getNumPorts());
		assertTrue(hub.toString().startsWith("EXTERNAL HUB"));
		// The external hub hangs off the root hub, which has address 0.
		assertEquals(0, ((DeviceImpl) hub.getHub()).getAddress());

		HIDDevice keyboard = (HIDDevice) recorder.devices.get("046d:c31c");
		// getChild and getHub hand back the very objects the listener received, linked by node 4's
		// port=2 line.
		assertSame(keyboard, hub.getChild(2));
		assertSame(hub, keyboard.getHub());
		assertEquals(2, keyboard.getHubPortNum());
		assertEquals(Speed.LOW, keyboard.getSpeed());
		assertEquals("USB Keyboard", keyboard.getString(2, 0x0409));
		assertEquals(3, keyboard.getConfiguration().getInterface(0, 0).getInterfaceClass());
		// With node 5 marked as a plain device, the HID collection is gone, so getCapabilities
		// throws. Restoring TREE makes the same object succeed, so capabilities are not fixed when
		// the device is created.
		writeTree(TREE.replace("kind=hid", "kind=device"));
		assertThrows(IOException.class, keyboard::getCapabilities);
		writeTree(TREE);
		HIDCapabilities capabilities = keyboard.getCapabilities();
		// UsagePage=7 and Usage=0xE0 of node 5 are asserted to come back as the KEYBOARD page and
		// LCTRL.
		assertSame(HIDCapabilities.UsagePage.KEYBOARD, capabilities.getUsagePage());
		assertSame(HIDCapabilities.KeyboardUsage.LCTRL, capabilities.getUsage());
		assertEquals(9, capabilities.getInputReportByteLength());
		assertEquals(2, capabilities.getNumberInputButtonCaps());
		assertArrayEquals(new byte[] { 0, 0, 0, 4, 0, 0, 0, 0, 0 }, keyboard.readInput());
		keyboard.close();

		DeviceImpl disk = (DeviceImpl) recorder.devices.get("1234:5678");
		// No hid node hangs under node 6, so the disk stays a plain DeviceImpl.
		assertFalse(disk instanceof HIDDevice);
		assertTrue(disk.toString().startsWith("USB DEVICE"));
		assertEquals(Speed.HIGH, disk.getSpeed());
		assertEquals(8, disk.getConfiguration().getInterface(0, 0).getInterfaceClass());
		assertEquals(0, disk.getCurrentConfigurationIndex());
		assertEquals("{36fc9e60-c465-11cf-8056-444553540000}\\0004", disk.getDriverKeyName());
		assertEquals("\\\\?\\usb#vid_1234&pid_5678#01#" + USB_DEVICE, disk.getDevicePath());
		// The unique id is the device path itself.
		assertEquals(disk.getDevicePath(), disk.getUniqueDeviceID());
		byte[] buffer = new byte[6];
		// readBulk fills the buffer from offset 2 with node 6's four input bytes and returns 4;
		// the bytes before the offset stay 0.
		assertEquals(4, disk.readBulk(0x81, buffer, 2, 4));
		assertArrayEquals(new byte[] { 0, 0, 0x55, 0x53, 0x42, 0x53 }, buffer);
		disk.close();
	}

	@Test
	public void aOneShotScanWithAVendorFilterLeavesTheOtherDevicesOut() throws Exception {
		Recorder recorder = new Recorder();
		// A one-shot scan filtered to vendor 0x046D reports only the keyboard and the mouse.
		new DeviceObservation(recorder, 0x046D).scan();
		assertEquals(2, recorder.events.size());
		assertTrue(recorder.devices.keySet().toString(), recorder.devices.keySet().containsAll(
				Arrays.asList("046d:c31c", "046d:c077")));
	}

	@Test
	public void aDeviceWithoutItsHIDCollectionStaysAPlainDevice() throws Exception {
		// Windows.getBusses scans here unless the watcher runs; in that case it returns the buses
		// from the watcher's last look.
		USB bus = (USB) HostFactory.getHost().getBusses()[0];
		// The first controller findBusses records gets number known.size() + 1, that is 1, shown
		// here as bus1.
		assertEquals("bus1", bus.getBusId());
		assertTrue(bus.getRootHub().toString().startsWith("ROOT"));
		// The root hub answers string index 1 with the bus id.
		assertEquals("bus1", ((DeviceImpl) bus.getRootHub()).getString(1, 0));
		// Four devices, the same count the initial scan reports.
		assertEquals(4, DeviceObserver.getDevices(bus).size());
		// Address 4 is node 7, the mouse: its interface class is 3, yet with no hid node it is not
		// a HIDDevice.
		DeviceImpl mouse = (DeviceImpl) bus.getDevice(4);
		assertEquals(0xC077, mouse.getDeviceDescriptor().getProductId());
		assertFalse(mouse instanceof HIDDevice);
		assertEquals(3, mouse.getConfiguration().getInterface(0, 0).getInterfaceClass());
		assertTrue(bus.getDevice(2) instanceof HIDDevice);
	}

	@Test
	public void aChangedRootHubReportsItsDevicesRemovedAndAddedAgain() throws Exception {
		Recorder recorder = new Recorder();
		// Without true, only changes after this call are reported.
		DeviceObservation observation = DeviceObserver.observe(new DeviceObservation(recorder));
		List<String> expected = Arrays.asList("8181:8181", "05e3:0608", "046d:c31c", "1234:5678", "046d:c077");
		// A separate bus object for controller devInst 1 with an empty listener list, so its own
		// scans notify no one. The recorded events come through the host's watcher seeing the same
		// change.
		USB bus = new USB(HostFactory.getHost(), 1, new ArrayList<USBListener>(), 1);
		bus.scanBus();
		Device root = bus.getRootHub();
		try {
			// Renumbers the root hub from devInst 2 to 20 and repoints its children, so the tree
			// keeps its shape under a new root.
			writeTree(TREE.replace("[2]\nparent=1", "[20]\nparent=1").replace("parent=2\n", "parent=20\n"));
			bus.scanBus();
			assertEquals(20, ((DeviceImpl) bus.getRootHub()).getDevInst());
			assertNotEquals(root, bus.getRootHub());
			// Removals come first: the root hub, then the devices in tree order. Additions are
			// compared as a set because their order is not fixed.
			assertEquals(expected, events(recorder, "removed ", expected.size()));
			assertEquals(new HashSet<String>(expected), new HashSet<String>(events(recorder, "added ", expected.size())));
		} finally {
			// Restoring TREE swaps the root hub back, another round of five removals and five
			// additions, drained here so they don't leak into later tests.
			writeTree(TREE);
			events(recorder, "", 2 * expected.size());
			observation.stop();
		}
	}

	// the ids of the next events, which must start with that prefix
	private static List<String> events(Recorder recorder, String prefix, int count) throws InterruptedException {
		List<String> ids = new ArrayList<String>();
		while (ids.size() < count) {
			// Waits up to ten seconds per event. The && keeps a null event from being
			// dereferenced, so a timeout fails the assertion with a null message.
			String event = recorder.events.poll(10, TimeUnit.SECONDS);
			assertTrue(event, event != null && event.startsWith(prefix));
			// The id is the text after the first space, for example 046d:c31c.
			ids.add(event.substring(event.indexOf(' ') + 1));
		}
		return ids;
	}

	@Test
	public void hotPlugIsReportedUntilTheObservationStops() throws Exception {
		Recorder recorder = new Recorder();
		// The one-element array lets the anonymous listener reach its own observation, which is
		// assigned only after observe returns.
		DeviceObservation[] once = new DeviceObservation[1];
		once[0] = DeviceObserver.observe(new DeviceObservation(new USBListenerAdapter() {
			@Override
			public void deviceAdded(Device device) {
				// Stops its own observation from inside the callback on the first addition; the
				// recorder's events below must still arrive.
				once[0].stop();
			}
		}));
		DeviceObservation observation = DeviceObserver.observe(new DeviceObservation(recorder));
		try {
			writeTree(TREE + PLUGGED);
			assertEquals("added 1234:9999", recorder.events.poll(10, TimeUnit.SECONDS));
			writeTree(TREE);
			assertEquals("removed 1234:9999", recorder.events.poll(10, TimeUnit.SECONDS));

			// another device on the same port, and the external hub unplugged with its keyboard
			writeTree(TREE.replace("[6]", "[9]"));
			// Renumbering node 6 to 9 keeps the disk's port and ids but gives it a new devInst, so
			// it is reported removed, then added.
			assertEquals(Arrays.asList("1234:5678"), events(recorder, "removed ", 1));
			assertEquals(Arrays.asList("1234:5678"), events(recorder, "added ", 1));
			// Pointing node 3 at a parent that does not exist detaches the external hub, and the
			// keyboard behind it goes too, hub first.
			writeTree(TREE.replace("[6]", "[9]").replace("[3]\nparent=2", "[3]\nparent=99"));
			assertEquals(Arrays.asList("05e3:0608", "046d:c31c"), events(recorder, "removed ", 2));
			assertNull(HostFactory.getHost().getBusses()[0].getDevice(2));
			writeTree(TREE);
			// Restoring TREE gives four events: the disk removed and added again under devInst 6,
			// then the hub and keyboard added. They are drained without checking their order.
			events(recorder, "", 4);

			observation.stop();
			writeTree(TREE + PLUGGED);
			// Once stopped, the recorder hears nothing of a plug within three seconds.
			assertNull(recorder.events.poll(3, TimeUnit.SECONDS));
		} finally {
			// Also runs when an assertion fails partway through, so the observation never outlives
			// the test.
			observation.stop();
			writeTree(TREE);
			Bus bus = HostFactory.getHost().getBusses()[0];
			// Waits up to ten seconds for address 5, the plugged device, to leave the host's bus,
			// so later tests don't find it there.
			for (long end = System.currentTimeMillis() + 10000; bus.getDevice(5) != null && System.currentTimeMillis() < end;)
				Thread.sleep(100);
		}
	}
}
