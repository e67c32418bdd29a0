package seltato;

/**
 * Something that the dialogs show by a title, a subtitle and a description, e.g. the certificate of
 * a sign dialog.
 */
public interface Described
{
	/** Returns the title. */
	String getTitle();

	/** Returns the subtitle. */
	String getSubtitle();

	/** Returns the description. */
	String getDescription();
}
