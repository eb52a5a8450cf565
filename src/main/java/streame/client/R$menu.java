/*
 * A menu resource identifier as a compile-time constant, inlined into each referencing class.
 */
package streame.client;

public final class R$menu {
    public static final int main_activity_actions = 2131558400;
}
