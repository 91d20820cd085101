/*
 * Loads the native library that backs this package's native methods.
 */
package usb.windows;

public class NarSystem {

	private NarSystem() {
		// prevent instantiation
	}

	public static void loadLibrary() {
		System.loadLibrary("mf-usb-1.1.1");
	}
}
