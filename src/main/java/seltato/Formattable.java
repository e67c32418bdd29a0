package seltato;

import java.text.ParseException;

/**
 * A value that describes itself as an indented text.
 */
public interface Formattable {

  /**
   * Returns the description of this value.
   * 
   * @param indent
   *          the indentation of the lines.
   * @param indentFirst
   *          true if the first line is indented too.
   * @return the description.
   * @throws ParseException
   *           if a part of the value cannot be decoded.
   */
  String format(String indent, boolean indentFirst) throws ParseException;
}
