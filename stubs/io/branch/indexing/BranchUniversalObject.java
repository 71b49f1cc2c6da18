// Stand-in for Branch's BranchUniversalObject (io.branch.indexing): getShortUrl makes, without any
// server, a link on the link base (system property "thyng.server.url", default
// "https://link.thyng.example", plus "/link") that carries the content's canonical identifier, title
// and description and the link's control parameters as query parameters. The stand-in Branch's
// initSession reads them back from the link an activity is opened with.
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

import io.branch.referral.util.LinkProperties;

public class BranchUniversalObject {

    static final String LINK_BASE_DEFAULT = "https://link.thyng.example";

    private String canonicalIdentifier;
    private String title;
    private String contentDescription;

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        this.canonicalIdentifier = canonicalIdentifier;
        return this;
    }

    public BranchUniversalObject setTitle(String title) {
        this.title = title;
        return this;
    }

    public BranchUniversalObject setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
        return this;
    }

    /**
     * The context is ignored here, unlike Branch's own getShortUrl, which uses it to request the
     * link.
     */
    public String getShortUrl(Context context, LinkProperties linkProperties) {
        Uri.Builder link = Uri.parse(System.getProperty("thyng.server.url", LINK_BASE_DEFAULT) + "/link").buildUpon();
        appendIfSet(link, "$canonical_identifier", canonicalIdentifier);
        appendIfSet(link, "$og_title", title);
        appendIfSet(link, "$og_description", contentDescription);
        for (Map.Entry<String, String> parameter : linkProperties.getControlParams().entrySet()) {
            appendIfSet(link, parameter.getKey(), parameter.getValue());
        }
        return link.build().toString();
    }

    private static void appendIfSet(Uri.Builder link, String key, String value) {
        if (value != null) {
            link.appendQueryParameter(key, value);
        }
    }
}
