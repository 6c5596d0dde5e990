package unnamed;

/**
 * Address and login of the HTTP proxy that downloads can go through.
 */
public final class ProxyConfig {
    /**
     * TileLoader connects directly when it holds no ProxyConfig at all.
     */
    public String host;
    public int port;
    public String username;
    public String password;
}
