package runtime;

/**
 * Thrown where the code reaches a place it should never reach.
 */
public class UnreachableException extends RuntimeException {
}
