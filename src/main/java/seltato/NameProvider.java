package seltato;

/**
 * A node with a qualified name: its prefix, its local name and the namespaces in its scope.
 */
public interface NameProvider {

  String getPrefix();

  String getLocalName();

  String lookupNamespaceUri(String prefix);

}
