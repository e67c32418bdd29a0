package seltato;

/**
 * Supplies a name and a description, and resolves strings.
 */
public interface NameProvider {

  String getName();

  String getDescription();

  String resolve(String str);

}
