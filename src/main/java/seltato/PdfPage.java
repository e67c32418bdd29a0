package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class provides a PDF page. PDF pages are represented in a special way
 * by this class, which is not the plain Java or PDF object structure. Many
 * PDF page dictionary attributes as well as insheritable attributes for pages
 * are only accessible through an instance of this class. As some
 * entries also can be found in parent objects of pages objects, access to
 * the entries must be implemented recursively.
 */
public class PdfPage extends IndirectObject {
	private PdfRectangle mediaBox;
	private PdfRectangle cropBox;
	private PdfDictionary pageDict;
	private PdfDictionary pieceInfo;
	private PdfDictionary contents;
	private PdfDictionary resources;
	private HashMap<String, PdfDictionary> cache;
	private boolean dirty = false;
	private ArrayList<PdfDictionary> annotations;

	private PdfDocument document;

	/**
	 * Create a new Page object with objnum and genum.
	 *
	 * @param document the PDF containing the page
	 * @param objnum object number
	 * @param genum generation number
	 * @param pg the actual dictionary with all content
	 *
	 * @throws ParseException in case of problems during processing of page data.
	 */
	public PdfPage(PdfDocument document, int objnum, int genum, PdfDictionary pg) throws ParseException {
		objectNumber = objnum;
		generation = genum;
		pageDict = pg;
		this.document = document;
		cache = new HashMap<String, PdfDictionary>();
		annotations = new ArrayList<PdfDictionary>();

		PdfName type = (PdfName) pageDict.getEntry("Type");
		if (type == null) {
			throw new ParseException("PDF page object " + objnum + " has no type.", 0);
		}
		if (!type.getName().equals("Page")) {
			throw new ParseException("PDF page object " + objnum + " is not of type Page, but " + type, 0);
		}

		pieceInfo = (PdfDictionary) pageDict.resolve("PieceInfo");

		IndirectObject cont = pageDict.resolve("Contents");
		if (cont != null) {
			if (cont instanceof PdfDictionary) {
				contents = (PdfDictionary) cont;
			} else if (cont instanceof ObjectArray) {
				mergeContents((ObjectArray) cont);
			} else {
				throw new ParseException("Unknwon object for Contents: " + cont.getClass().getName(), 0);
			}
		}

		IndirectObject res = pageDict.getEntry("Resources");
		if (res == null) {
			resources = document.getResourcesDict();
			if (resources == null) {
				resources = new PdfDictionary(document);
			}
		} else {
			if (res instanceof PdfReference) {
				res = document.getObject(((PdfReference) res).getObjectNumber());
			}
			if (res instanceof PdfDictionary) {
				resources = (PdfDictionary) res;
			} else {
				throw new ParseException("Unknwon object for Resources: " + res.getClass().getName(), 0);
			}
		}

		IndirectObject annots = pageDict.resolve("Annots");
		if (annots != null) {
			if (annots instanceof ObjectArray) {
				addAnnotations((ObjectArray) annots);
			} else if (annots instanceof PdfDictionary) {
				PdfDictionary adict = (PdfDictionary) annots;
				if (adict.hasKey("Rect")) {
					annotations.add(adict);
				} else if (adict.hasKey("AcroForm")) {
					IndirectObject obj = adict.resolve("AcroForm");
					obj = ((PdfDictionary) obj).resolve("Fields");
					if (obj instanceof ObjectArray) {
						addAnnotations((ObjectArray) obj);
					}
				} else {
					Logger.logError("Found a probable annotation which has no Rect entry.");
				}
			} else {
				Logger.logError("Unknown object type for Annots: " + annots.getClass().getName() + ". Expected a PDFArray.");
			}
		}

		loadMediaBox();
	}

	private final void addAnnotations(ObjectArray arr) throws ParseException {
		for (int i = 0; i < arr.size(); i ++) {
			IndirectObject io = arr.get(i);
			if (io instanceof PdfReference) {
				PdfReference pdfRef = (PdfReference) io;
				PdfObject obj = document.getObject(pdfRef.getObjectNumber());
				annotations.add((PdfDictionary) obj);
			} else if (io instanceof PdfDictionary) {
				annotations.add((PdfDictionary) io);
			} else if (io == null) {
				Logger.logError("null object in annotation array.");
			} else {
				Logger.logError("unknown type of object in annotation array. type is " + io.getClass().getName());
			}
		}
	}

	private final void mergeContents(ObjectArray arr) throws ParseException {
		byte content[] = new byte[0];
		for (int i = 0; i < arr.size(); i ++) {
			PdfReference ref = (PdfReference) arr.get(i);
			PdfDictionary pdict = (PdfDictionary) document.getObject(ref.getObjectNumber());
			byte c[] = pdict.decodeStream();
			int l = content.length + 1;
			int lc = (c == null ? 0 : c.length);
			byte prefix[] = new byte[l];
			System.arraycopy(content, 0, prefix, 0, prefix.length - 1);
			prefix[prefix.length - 1] = (byte) 0x20;
			content = new byte[l + lc];
			System.arraycopy(prefix, 0, content, 0, l);
			if (c != null) {
				System.arraycopy(c, 0, content, l, lc);
			}
		}
		contents = new PdfDictionary(document, content, false);
	}

	/**
	 * Return the decoded content stream data of this page, or null if the
	 * page has no contents.
	 */
	public byte[] getContentBytes() throws ParseException {
		if (contents == null) {
			return null;
		} else {
			return contents.decodeStream();
		}
	}

	/**
	 * This method returns the rotation of the page in degrees as given by
	 * the Rotate entry, or 0 if none is set.
	 *
	 * @return the rotation in degrees.
	 */
	public int getRotation()  {
		PdfNumber2 rotation = null;
		try {
			rotation = (PdfNumber2) pageDict.resolve("Rotate");
		} catch (ParseException ex) {
			Logger.logThrowable(ex, "Cannot access/read rotation of pdf page.");
		}

		return (rotation == null ? 0 : rotation.intValue());
	}

	public int getCropWidth() {
		return getCropBox().objectNumber;
	}

	public int getWidth() {
		PdfRectangle rect = getCropBox();
		if (rect != null) {
			return (Math.abs(getRotation()) % 180 == 90 ? rect.generation : rect.objectNumber);
		} else {
			return 0;
		}
	}

	public int getCropHeight() {
		return getCropBox().generation;
	}

	public int getHeight() {
		PdfRectangle rect = getCropBox();
		if (rect != null) {
			return (Math.abs(getRotation()) % 180 == 90 ? rect.objectNumber : rect.generation);
		} else {
			return 0;
		}
	}

	/**
	 * Get the media box of the page.
	 *
	 * @return a PdfRectangle with values from media box, or null, in case of errors.
	 */
	public PdfRectangle getMediaBox() {
		if (mediaBox == null) {
			try {
				loadMediaBox();
			} catch (ParseException ex) {
				Logger.logThrowable(ex);
			}
		}
		return mediaBox;
	}

	/**
	 * Get the crop box of the page.
	 *
	 * @return a PdfRectangle with values from crop box, or null, in case of errors.
	 */
	public PdfRectangle getCropBox() {
		if (cropBox == null) {
			try {
				loadCropBox();
			} catch (ParseException ex) {
				Logger.logThrowable(ex);
			}
		}
		return cropBox;
	}

	public Iterator<PdfDictionary> getAnnotationIterator() {
		return annotations.iterator();
	}

	public boolean hasAnnotations() {
		return annotations.size() > 0;
	}

	private final PdfRectangle extractBox(IndirectObject obj, String name) throws ParseException {
		if (obj instanceof PdfReference) {
			obj = document.getObject(((PdfReference) obj).getObjectNumber());
		}
		if (obj instanceof ObjectArray) {
			return PdfRectangle.fromArray((ObjectArray) obj);
		}
		throw new ParseException("Cannot extract " + name + " from page dictionary", -1);
	}

	private final void loadMediaBox() throws ParseException {
		mediaBox = extractBox(findInherited("MediaBox"), "MediaBox");
	}

	private final void loadCropBox() throws ParseException {
		IndirectObject obj = findInherited("CropBox");
		if (obj == null) {
			cropBox = getMediaBox();
		} else {
			cropBox = extractBox(obj, "CropBox");
		}
	}

	private final IndirectObject findInherited(String attribute) throws ParseException {
		IndirectObject in = pageDict.getEntry(attribute);
		if (in != null) {
			return in;
		}

		// if key does not exist in dictionary, we must look recursively
		// through the tree structute upwards

		IndirectObject attObject = null;
		PdfDictionary dict = pageDict;

		boolean cont = true;
		while (attObject == null && cont) {
			IndirectObject parentObject = dict.resolve("Parent");
			if (parentObject == null || parentObject instanceof PdfNull) {
				cont = false;
			} else {
				dict = (PdfDictionary) parentObject;
				attObject = dict.getEntry(attribute);
			}
		}

		return attObject;
	}

	final void clearCache() {
		cache.clear();
		dirty = false;
	}

	public PdfDictionary getContents() {
		return contents;
	}

	public PdfDictionary getResources() {
		return resources;
	}

	public PdfDictionary getPageDict() {
		return pageDict;
	}

	@Override
	public IndirectObject copy() {
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return this == o;
	}

	@Override
	public boolean equalsString(String s) {
		return false;
	}

	final void dispose() {
		clearCache();
		cache = null;

		document = null;
		pageDict = null;
		pieceInfo = null;
		contents = null;
		resources = null;
		annotations.clear();
		annotations = null;
	}

}
