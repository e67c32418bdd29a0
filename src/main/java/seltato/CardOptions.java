package seltato;

/**
 * Options for the card session, handed from the sign unit factory to the reader session.
 */
public class CardOptions {
}
