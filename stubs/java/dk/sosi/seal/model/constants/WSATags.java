/*
 * Stand-in for the Seal library's WS-Addressing tag names: only the constants the tools use.
 */
package dk.sosi.seal.model.constants;

public class WSATags {
    public static final String ADDRESS_PREFIXED = "wsa:Address";
    public static final String ACTION_PREFIXED = "wsa:Action";
    public static final String TO_PREFIXED = "wsa:To";
    public static final String MESSAGE_ID_PREFIXED = "wsa:MessageID";
}
