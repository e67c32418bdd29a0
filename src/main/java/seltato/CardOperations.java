package seltato;

/**
 * Marker interface of card applications.
 */
public interface CardOperations {
}
