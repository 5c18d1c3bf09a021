/*
 * A final class with no members; it declares only the type name.
 */
package unnamed;

public final class Transform {
}
