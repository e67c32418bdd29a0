package seltato;

import java.util.Arrays;
import java.util.HashSet;

/**
 * builds the PDF signature text based on signer name position rules
 */
public final class SignatureTextBuilder {

	private static String[] KEY_NAMES = { "formfield", "outline", "display", "reason", "contactinfo", "location",
			"showdate", "position", "width", "height", "padding", "coordinates", "showcontactinfo", "fontsize",
			"fontcolor", "bgcolor", "usespercent", "pageno" };

	private static String[] KEY_ABBREVIATIONS = { "f", "o", "d", "r", "c", "l", "sd", "pos", "w", "h", "p", "coord",
			"sc", "fs", "fc", "bgc", "perc", "page" };

	/**
	 * build the signer name information for the pdf signature text
	 * 
	 * @param signatureParams      PDFSignatureParams to set the signer name in
	 * @param contactInfoMode      mode selecting which name parts are used
	 * @param callersCommonName       common name of the signer
	 * @param callersSubjectDN        subject DN of the signer (not used)
	 * @param callersGivenName        given name of the signer
	 * @param callersSurname          surname of the signer
	 * @param callersOrganizationUnit appended in modes 7, 8 and 9
	 * @param callersOrganization     appended in modes 4 to 9
	 */
	public static void buildSignatureText(final SignatureParams signatureParams, final int contactInfoMode,
			final String callersCommonName, final String callersSubjectDN, final String callersGivenName,
			final String callersSurname, final String callersOrganizationUnit, final String callersOrganization) {

		final StringBuilder signerName = new StringBuilder();
		String[] parts = null;

		if (!TextUtil.isEmpty(callersCommonName)) {
			final boolean commaSeparatedCN = callersCommonName.contains(",");

			final HashSet<String> prefixes = new HashSet<String>(Arrays.asList("Dr.", "PhD"));
			final String[] nameTokens = commaSeparatedCN ? TextUtil.splitTokens(callersCommonName, new char[] { ',', ';' })
					: TextUtil.splitTokens(callersCommonName, new char[] { ' ', ',', ';' });

			if (nameTokens == null || !(nameTokens.length != 0)) { // something wrong
				parts = null;

			} else if(nameTokens.length > 1) {

				if (commaSeparatedCN) { // assume callersCommonName contains "SURNAME, GIVEN NAME"
					String givenName = nameTokens[ nameTokens.length - 1 ].trim();
					String surname = nameTokens[ 0 ].trim();

					parts = new String[] { givenName, surname };

				} else { // assume callersCommonName contains "GIVEN NAME SURNAME"
					int givenNameIndex = 0;

					for (int i = 0; i < nameTokens.length; i++) {
						if (prefixes.contains(nameTokens[ i ])) {
							givenNameIndex = i + 1;
						}
					}

					if (givenNameIndex >= nameTokens.length) {
						givenNameIndex = 0;
					}

					final String givenName = nameTokens[ givenNameIndex ].trim();
					final String surname = nameTokens[ nameTokens.length - 1 ].trim();
					parts = new String[] { givenName, surname };
				}
			} else {
				parts = new String[] { nameTokens[ 0 ].trim(), "" };
			}
		}

		// modes 2, 5 and 8 start with the given name, 3, 6 and 9 with the surname, 1, 4 and 7 with the
		// common name; modes 4 to 9 append further fields
		if (contactInfoMode == 2 | contactInfoMode == 5 | contactInfoMode == 8) {

			if (callersGivenName != null) {
				signerName.append(callersGivenName);

			} else if (parts != null) {
				signerName.append(parts[ 0 ]);
			}

			if (contactInfoMode == 8) {
				appendExtra(callersOrganizationUnit, signerName);
				appendField(callersOrganization, signerName);

			} else if (contactInfoMode == 5) {
				appendField(callersOrganization, signerName);
			}

		} else if (contactInfoMode == 3 | contactInfoMode == 6 | contactInfoMode == 9) {

			if (callersSurname != null) {
				signerName.append(callersSurname);

			} else if (parts != null) {
				signerName.append(parts[ 1 ]);
			}

			if (contactInfoMode == 9) {
				appendExtra(callersOrganizationUnit, signerName);
				appendField(callersOrganization, signerName);

			} else if (contactInfoMode == 6) {
				appendField(callersOrganization, signerName);
			}

		} else if (contactInfoMode == 1 | contactInfoMode == 4 | contactInfoMode == 7) {

			if (!TextUtil.isEmpty(callersCommonName)) {
				signerName.append(callersCommonName);

			} else if (callersGivenName != null || callersSurname != null) { // no common name, use given name and surname
				if (callersGivenName != null) { // add given name first
					signerName.append(callersGivenName);
				}

				if (callersSurname != null) { // add surname next
					if (signerName.length() > 0)
						signerName.append(" ");
					signerName.append(callersSurname);
				}
			}

			if (contactInfoMode == 7) {
				appendExtra(callersOrganizationUnit, signerName);
				appendField(callersOrganization, signerName);

			} else if (contactInfoMode == 4) {
				appendField(callersOrganization, signerName);
			}

		} else { // use callersCommonName if the given contactInfoMode was invalid
			Logger.logWarning("Found invalid pdf signature annotation contact info type '" + contactInfoMode
					+ "'. Use common name for signature annotation.");
			if (callersCommonName != null) {
				signerName.append(callersCommonName);
			}
		}

		signatureParams.setSignerName(signerName.toString());

	}

	private static void appendField(String what, final StringBuilder to) {
		if (what != null) {
			if (to.length() > 0) {
				to.append(", ");
			}
			to.append(what);
		}
	}

	private static void appendExtra(String what, final StringBuilder to) {
		if (what != null) {
			if (to.length() > 0) {
				to.append(", ");
			}
			to.append(what);
		}
	}

}
