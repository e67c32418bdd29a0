package seltato;

/**
 * A German identity card (ePA) application. In authentication mode it holds no certificates to be read.
 */
public interface IdentityCardEpa {
}
