package seltato;

/**
 * Class holding timestamps for the given measurements.
 */
class Timestamps {
    long startNanos;
    long endNanos;
    long durationNanos;
}
