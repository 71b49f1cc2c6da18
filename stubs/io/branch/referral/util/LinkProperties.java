// Stand-in for Branch's LinkProperties (io.branch.referral.util): the control parameters a link
// made by the stand-in BranchUniversalObject carries.
package io.branch.referral.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkProperties {

    private final Map<String, String> controlParameters = new LinkedHashMap<>();

    public LinkProperties addControlParameter(String key, String value) {
        controlParameters.put(key, value);
        return this;
    }

    public Map<String, String> getControlParams() {
        return controlParameters;
    }
}
