package se.galvilor.commons.android;

public final class Constants {

	/**
	 * Well-known buffer size for streams.
	 */
	public static final int STREAM_BUFFER_SIZE = 4096;

	/**
	 * Our log tag.
	 */
	public static final String LOG_TAG = "Galvilor_fw";

	/**
	 * Build modes.
	 */
	public static final String PROPERTY_DEBUG = "build.mode";

	/**
	 * Version.
	 */
	public static final int FRAMEWORK_VERSION = 3;

	/**
	 * Holds constants only, so it is never instantiated.
	 */
	private Constants() {
	}
}
