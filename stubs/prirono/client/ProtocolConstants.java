// Stand-in for the streaming client's protocol constants (prirono.client.ProtocolConstants).
package prirono.client;

import java.nio.charset.StandardCharsets;

public interface ProtocolConstants {
    /** PLACEHOLDER: the client's real secret is not available. These bytes are no key. */
    byte[] PM_OPEN_APP_VALIDATE_SECRET =
            "placeholder, not the client's secret".getBytes(StandardCharsets.US_ASCII);
}
