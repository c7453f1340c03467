/*
 * Parses share links into Server entries kept in memory. vmess lines are decoded as Base64 JSON,
 * and the other schemes are parsed as URIs. A line that fails to parse is skipped.
 */
package v2ray.ang.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for v2rayNG's config manager (the app is not served): imports share links into the
 * server list.
 */
public class AngConfigManager {
    public static final AngConfigManager INSTANCE = new AngConfigManager();

    public static class Server {
        public final String protocol, name, host, subscriptionId;
        public final int port;

        Server(String protocol, String name, String host, int port, String subscriptionId) {
            this.protocol = protocol;
            this.name = name;
            this.host = host;
            this.port = port;
            this.subscriptionId = subscriptionId;
        }
    }

    public final List<Server> servers = new ArrayList<>();
    public Server selected;

    /**
     * One share link a line: vmess:// (Base64 JSON), vless://, trojan:// and ss://
     * (user@host:port#name). Returns how many were taken.
     */
    public int importBatchConfig(String text, String subid, boolean append) {
        List<Server> taken = new ArrayList<>();
        for (String line : text.split("\\s+")) {
            try {
                if (line.startsWith("vmess://")) {
                    JSONObject json = new JSONObject(Utils.INSTANCE.decode(line.substring(8)));
                    taken.add(new Server("vmess", json.optString("ps"), json.getString("add"), json.getInt("port"), subid));
                } else if (line.startsWith("vless://") || line.startsWith("trojan://") || line.startsWith("ss://")) {
                    URI uri = new URI(line);
                    if (uri.getHost() != null && uri.getPort() > 0) {
                        taken.add(new Server(uri.getScheme(), uri.getFragment(), uri.getHost(), uri.getPort(), subid));
                    }
                }
            } catch (JSONException | java.net.URISyntaxException | IllegalArgumentException ignored) {
            }
        }
        // The list is cleared after parsing, so with append false even a batch with no usable line
        // empties it.
        if (!append) {
            servers.clear();
        }
        servers.addAll(taken);
        return taken.size();
    }
}
