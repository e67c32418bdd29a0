package seltato;

/**
 * A place where a PDF document departs from the PDF/A specification.
 */
public class ComplianceIssue {
	private final String text;

	/**
	 * @param text describes the issue.
	 */
	public ComplianceIssue(String text) {
		this.text = text;
	}

	/**
	 * @return the description of the issue, ending with a line break.
	 */
	public String getText() {
		return text + "\n";
	}
}
