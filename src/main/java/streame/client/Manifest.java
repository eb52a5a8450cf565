/*
 * Declares an empty final class with no members, state or behaviour.
 */
package streame.client;

public final class Manifest {
}
