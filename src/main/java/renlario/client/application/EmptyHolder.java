/*
 * Declares an empty public class with no members or behavior.
 */
package renlario.client.application;

public class EmptyHolder {
}
