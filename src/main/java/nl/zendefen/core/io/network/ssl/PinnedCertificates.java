/*
 * One certificate pin: the host pattern it applies to and the pins (such as "sha256/...") that a
 * connection to a matching host must present.
 */
package nl.zendefen.core.io.network.ssl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nl.zendefen.core.utils.json.SerializableBase;

public class PinnedCertificates extends SerializableBase {
    private String pattern = "";
    private final List<String> certificates = new ArrayList<>();

    public String getPattern() {
        return pattern;
    }

    public Collection<String> getCertificates() {
        return certificates;
    }
}
