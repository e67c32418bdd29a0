package seltato;

import java.util.Vector;

/**
 * The decoded pages of JBIG2 data.
 */
public class Jbig2Document
{
	private final Vector<Jbig2Page> pages = new Vector<Jbig2Page>();

	void addPage(Jbig2Page aPage) {
		pages.add(aPage);
	}

	/** @return the page with the given index (0 is the first) */
	public Jbig2Page getPage(int anIdx) {
		return pages.get(anIdx);
	}

	/** Drops the decoded pages. */
	public void release() {
		pages.clear();
	}
}
