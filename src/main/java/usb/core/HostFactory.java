package usb.core;

import usb.windows.Windows;

/**
 * Hands out the one host of this machine.
 */
public class HostFactory {
	private static Host host;

	private HostFactory() {
	}

	public static synchronized Host getHost() {
		if (host == null)
			host = new Windows();
		return host;
	}
}
