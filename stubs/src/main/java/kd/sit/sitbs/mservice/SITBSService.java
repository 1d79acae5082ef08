// Stand-in for the sitbs app's ISITBSService: the multi-view scheme of a tax region, from system properties.
package kd.sit.sitbs.mservice;

import java.util.HashMap;
import java.util.Map;

/**
 * The property "sitbs.multiview.<taxRegionId>" holds the region's scheme as "cfgId,formId",
 * e.g. {@code -Dsitbs.multiview.1001=2001,itc_taxfilemultiview}.
 */
public class SITBSService {

    /** cfgid (Long) and formid of the scheme set for params' "taxregionid"; an empty map when none. */
    public Map<String, Object> getPageCfgMapByTaxRegionId(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        String scheme = System.getProperty("sitbs.multiview." + params.get("taxregionid"));
        if (scheme != null && !scheme.trim().isEmpty()) {
            String[] parts = scheme.split(",");
            result.put("cfgid", Long.valueOf(parts[0].trim()));
            result.put("formid", parts.length > 1 ? parts[1].trim() : null);
        }
        return result;
    }
}
