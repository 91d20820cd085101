package usb.core;

/**
 * One interface of a {@link Configuration}.
 */
public class Interface {
	private final int interfaceClass;

	Interface(int interfaceClass) {
		this.interfaceClass = interfaceClass;
	}

	/**
	 * @return the USB class code, 3 for a human interface device
	 */
	public int getInterfaceClass() {
		return interfaceClass;
	}
}
