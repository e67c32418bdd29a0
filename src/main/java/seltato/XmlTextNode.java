package seltato;

import java.text.ParseException;

/**
 * A text node in an XML document.
 */
public class XmlTextNode extends XmlNode
{
  private String text;

  /**
   * Saves the given text as the value, without escaping it.
   *
   * @param text
   * @throws NullPointerException If the text is null.
   */
  public XmlTextNode(final String text) {
    this(text, false);
  }

  /**
   * Saves the given text as the value and escapes it if escapeIt is true.
   *
   * @param text
   * @param escapeIt
   * @throws NullPointerException If the text is null.
   */
  public XmlTextNode(final String text, final boolean escapeIt) {
    this.text = escapeIt ? TextUtil.escapeHtml(text) : text;
    if (null == text) {
      throw new NullPointerException("Text of XmlTextNode is null.");
    }
  }

  public String getText() {
    return text;
  }

  public String getNormalizedText() {
    return null == text ? null : TextUtil.unescapeHtml(text.trim());
  }

  @Override
  public NodeSet getChildNodes() {
    return new NodeSet();
  }

  @Override
  public NodeSet getAttributes() {
    return new NodeSet();
  }

  public String getTextValue(final int normalizeMode) throws ParseException {
    return text;
  }

  @Override
  public Object clone() {
    return new XmlTextNode(text);
  }

  @Override
  public String toString() {
    return getText();
  }

  @Override
  public void release()
  {
    super.release();
    text = null;
  }
}
