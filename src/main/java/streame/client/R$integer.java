/*
 * Integer resource identifiers as compile-time constants, which Java inlines into any class that
 * reads them.
 */
package streame.client;

public final class R$integer {
    public static final int abc_max_action_buttons = 2131296257;
    public static final int google_play_services_version = 2131296256;
}
