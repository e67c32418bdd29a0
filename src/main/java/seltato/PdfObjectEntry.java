package seltato;

import java.util.HashSet;

/**
 * This class stores reference data of a PDF dictionary: the dictionary
 * itself, the ids of referenced objects and its object number.
 */
class PdfObjectEntry {
	private PdfDictionary dictionary;
	private HashSet<Integer> objectIds = new HashSet<Integer>();
	private int objectNumber;

	/**
	 * Create an instance of this class for a PDF dictionary.
	 *
	 * @param dictionary the PDF dictionary
	 * @param objectIds all referenced and nested object ids for this entry
	 * @param objectNumber the object number in a document
	 */
	public PdfObjectEntry(PdfDictionary dictionary, HashSet<Integer> objectIds, int objectNumber) {
		this.dictionary = dictionary;
		this.objectIds = objectIds;
		this.objectNumber = objectNumber;
	}

	final PdfDictionary getDictionary() {
		return dictionary;
	}

	final HashSet<Integer> getObjectIds() {
		return objectIds;
	}

	final int getObjectNumber() {
		return objectNumber;
	}

}
