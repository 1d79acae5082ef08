// Stand-in for the platform's HR permission service: grants are read from the system property "itc.perm.<userId>".
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;

import kd.bos.context.RequestContext;

/**
 * The property "itc.perm.<userId>" lists the user's grants, comma-separated, each as "appId/entityName/permItemId",
 * e.g. {@code -Ditc.perm.1001=itc/itc_taxfile/47150e89000000ac}.
 */
public class HRPermissionServiceHelper {

    /** Whether the current user holds the permission item on the entity of the app. */
    public static boolean hasPerm(String appId, String entityName, String permItemId) {
        String grants = System.getProperty("itc.perm." + RequestContext.get().getUserId(), "");
        String wanted = appId + "/" + entityName + "/" + permItemId;
        return Arrays.stream(grants.split(",")).map(String::trim).anyMatch(wanted::equals);
    }
}
