/*
 * Holds the one shared network manager, a GatewayClient made when the class loads.
 */
package faceverify;

/**
 * The network manager.
 */
public abstract class NetworkManager {
    public static NetworkManager instance = new GatewayClient();
}
