package seltato;

/**
 * Rectangle on a page given by two corner points and a rotation; remembers whether its bounds were changed.
 */
public class PdfRect {

	/**
	 * holds value of property page.
	 */
	private  PdfPage m_pg;

	/**
	 * holds value of property ll_x.
	 */
	private float m_ll_x;

	/**
	 * holds value of property ll_y.
	 */
	private float m_ll_y;

	/**
	 * holds value of property ur_x.
	 */
	private float m_ur_x;

	/**
	 * holds value of property ur_y.
	 */
	private float m_ur_y;

	private int m_rotation;
	
	private boolean m_modified=false;

	public PdfRect( final PdfPage pg, final float ll_x, final float ll_y, final float ur_x, final float ur_y , final int rotation) {
		m_pg= pg;
		m_ll_x= ll_x;
		m_ll_y= ll_y;
		m_ur_x= ur_x;
		m_ur_y= ur_y;
		m_rotation= rotation;
	}

	public PdfPage getPage() {
		return m_pg;
	}
	
	/**
	 * Corners may be given in either order. Width and height are absolute differences truncated
	 * toward zero, so ll_x 10.7 and ur_x 0.2 give 10.
	 */
	public int getWidth() {
		return (int) (m_ur_x > m_ll_x ? m_ur_x - m_ll_x : m_ll_x - m_ur_x);
	}

	public int getHeight() {
		return (int) (m_ur_y > m_ll_y ? m_ur_y - m_ll_y : m_ll_y - m_ur_y);
	}
	
	public float getMinX() {
		return m_ur_x > m_ll_x ? m_ll_x : m_ur_x;
	}
	/**
	 * The cast truncates toward zero, so -0.5 gives 0, not -1.
	 */
	final int getMinXInt() {
		return (int) getMinX();
	}
	public float getMinY() {
		return m_ur_y > m_ll_y ? m_ll_y : m_ur_y;
	}
	final int getMinYInt() {
		return (int) getMinY();
	}
	
	public float getMaxX() {
		return m_ur_x > m_ll_x ? m_ur_x : m_ll_x;
	}

	public float getMaxY() {
		return m_ur_y > m_ll_y ? m_ur_y : m_ll_y;
	}
	
	/**
	 * Only this method sets the modified flag. With non-negative w and h, (x, y) becomes the
	 * lower-left corner.
	 */
	public void setBounds(float x, float y, float w, float h) {
		m_ll_x=x;
		m_ll_y=y;
		m_ur_x=x+w;
		m_ur_y=y+h;
		m_modified=true;
	}
	
	public boolean isModified() {
		return m_modified;
	}
}
