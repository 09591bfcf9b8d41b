/*
 * Checked exception that signals a failure to parse a property list, with the four usual Exception
 * constructors.
 */
package se.galvilor.commons.android.content;

public final class PlistFormatException extends Exception {

	private static final long serialVersionUID = -5506891078544311420L;

	public PlistFormatException() {
    }

    public PlistFormatException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PlistFormatException(String detailMessage) {
        super(detailMessage);
    }

    public PlistFormatException(Throwable throwable) {
        super(throwable);
    }
}
