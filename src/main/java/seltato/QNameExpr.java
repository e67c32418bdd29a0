/*
 * Name with an optional prefix. The children keep the colon token, so the printed length includes
 * it.
 */
package seltato;

/**
 * Parsed expression.
 */
public class QNameExpr extends ExpressionList {

  private String prefix;
  private String localName;

  public QNameExpr(QNameExpr2 prefix, QNameExpr2 localName) {
    this.prefix = prefix.getName();
    this.localName = localName.getName();
    addChild(prefix);
    addChild(new Token(":"));
    addChild(localName);
  }

  /**
   * Without a prefix, getPrefix returns null.
   */
  public QNameExpr(QNameExpr2 localName) {
    this.localName = localName.getName();
    addChild(localName);
  }

  public String getLocalName() {
    return localName;
  }

  public String getPrefix() {
    return prefix;
  }


}
