package usb.core;

public enum Speed{
	/**
	 * high speed 480 Mb transfer per second
	 */
	HIGH(480.0),
	/**
	 * full speed 12 Mb transfer per second
	 */
	FULL(12.),
	/**
	 * low speed 1,5 Mb transfer per second
	 */
	LOW(1.5), UNKNOWN(1.5);
	/**
	 * UNKNOWN reports the low-speed rate of 1.5.
	 */
	private final double dataRateInMBits;
	private String displayName;
	private Speed(double dataRateInMBits) {
		this.dataRateInMBits=dataRateInMBits;
		// The name is built from the constant, so HIGH gives "High Speed".
		this.displayName=new StringBuilder()
					.append(name().charAt(0))
					.append(name().toLowerCase().substring(1))
					.append(" Speed").toString();
	}
	@Override
	public String toString() {
		return displayName;
	}
	/**
	 * @return the dataRateInMBits
	 */
	public double getDataRateInMBits() {
		return dataRateInMBits;
	}
	
}
