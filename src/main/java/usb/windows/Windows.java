package usb.windows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import usb.core.Bus;
import usb.core.Host;
import usb.core.USBListener;

/**
 * The Windows host: one {@link USB} bus per USB host controller.
 */
public class Windows implements Host {

	static final Logger LOGGER = Logger.getLogger(Windows.class.getName());

	static {
		NarSystem.loadLibrary();
	}

	// Read by the watcher thread while others add to it.
	private final List<USBListener> listeners = new CopyOnWriteArrayList<USBListener>();

	// Every bus seen so far, by its controller's devInst.
	private final Map<Integer, USB> known = new HashMap<Integer, USB>();

	// The buses present at the last look.
	private volatile USB[] busses = new USB[0];

	private volatile Thread watcher;

	/**
	 * Scans every bus, unless the watcher thread does: then its buses are returned as they are, since
	 * scanning here could deadlock with the events it delivers.
	 */
	@Override
	public Bus[] getBusses() throws IOException {
		if (watcher != null)
			return busses;
		USB[] found = findBusses();
		for (USB usb : found)
			usb.scanBus();
		return found;
	}

	/**
	 * The first listener scans once, so that devices already attached are not reported as new, and
	 * starts the watcher thread.
	 */
	@Override
	public synchronized void addUSBListener(USBListener listener) throws IOException {
		if (watcher == null)
			getBusses();
		listeners.add(listener);
		if (watcher == null) {
			Thread thread = new Thread(this::watch, "usb-watcher");
			thread.setDaemon(true);
			thread.start();
			watcher = thread;
		}
	}

	private synchronized USB[] findBusses() throws IOException {
		List<Integer> devInsts = new ArrayList<Integer>();
		fillHostControllerInstsNative(devInsts);
		USB[] found = new USB[devInsts.size()];
		for (int i = 0; i < found.length; i++) {
			USB usb = known.get(devInsts.get(i));
			if (usb == null)
				known.put(devInsts.get(i), usb = new USB(this, devInsts.get(i), listeners, known.size() + 1));
			found[i] = usb;
		}
		return busses = found;
	}

	// About once a second, looks for controllers again and rescans every bus.
	private void watch() {
		while (true) {
			try {
				Thread.sleep(1000);
				for (USB usb : findBusses())
					try {
						usb.scanBus();
					} catch (IOException | RuntimeException exception) {
						LOGGER.log(Level.WARNING, "cannot scan " + usb.getBusId(), exception);
					}
			} catch (IOException exception) {
				LOGGER.log(Level.WARNING, "cannot list the host controllers", exception);
			} catch (InterruptedException exception) {
				return;
			}
		}
	}

	static native String getDevicePathNative(int devInst) throws IOException;

	private static native void fillHostControllerInstsNative(List<Integer> devInsts) throws IOException;
}
