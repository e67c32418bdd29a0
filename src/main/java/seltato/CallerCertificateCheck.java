package seltato;

import java.security.CodeSource;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.HashSet;
import java.util.Set;

import welroren.smartcard.ctapi.CtApi;

/**
 * Guards the CT-API bridge: creating an instance refuses every caller on the stack whose
 * code-signing certificates differ from those of {@link CtApi}'s own code.
 */
public class CallerCertificateCheck {

	/**
	 * Checks the callers on the current stack.
	 * @throws SecurityException if a caller is signed otherwise than the CT-API bridge.
	 */
	public CallerCertificateCheck() {
		final Set<String> own = signersOf(CtApi.class);
		StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).forEach(frame -> {
			Class<?> caller = frame.getDeclaringClass();
			ClassLoader loader = caller.getClassLoader();
			if (null == loader || ClassLoader.getPlatformClassLoader() == loader) {
				return; // the Java runtime itself
			}
			if (!own.equals(signersOf(caller))) {
				throw new SecurityException("The caller " + caller.getName()
						+ " is not signed with the certificates of the CT-API bridge.");
			}
		});
	}

	/** @return the encoded code-signing certificates of a class, empty if it is not signed. */
	private static Set<String> signersOf(Class<?> c) {
		Set<String> result = new HashSet<String>();
		CodeSource source = c.getProtectionDomain().getCodeSource();
		Certificate[] certs = null == source ? null : source.getCertificates();
		if (null != certs) {
			for (int i = 0; i < certs.length; i++) {
				try {
					result.add(Hex.encode(certs[i].getEncoded()));
				} catch (CertificateEncodingException e) {
					throw new SecurityException("Cannot read a code-signing certificate of " + c.getName());
				}
			}
		}
		return result;
	}
}
