/*
 * Extension point for data-source adapters that map pushed rows at a named push point.
 * Implementations are resolved by name through the platform ExtensionFactory.
 */
package kd.sit.itc.business.taxsrcdata;

import java.util.Map;

import kd.bos.extension.ExtensionFactory;
import kd.sit.sitbp.common.util.BatchResult;

public interface ISrcAdapter {
    String TAX_SRC_DATA_CACHE_KEY_PREFIX = "taxSrcData_";
    String TAX_FILE_CACHE_KEY_PREFIX = "taxFile_";
    String NAME_PREFIX = "srcAdapter";
    String PUSH_POINT_BEFORE = "before";
    String PUSH_POINT_DOING = "doing";
    ExtensionFactory<ISrcAdapter> ADAPTER_MAP = ExtensionFactory.getExtensionFacotry(ISrcAdapter.class);

    /**
     * Returns mapped rows split into success and failure results. point is PUSH_POINT_BEFORE for
     * validation-only calls and PUSH_POINT_DOING before a save.
     */
    BatchResult<Map<String, Object>> mappingDataAt(Map<String, Object> param, String point);

    static ISrcAdapter getBySrcType(String srcType) {
        try {
            // The extension name is the prefix plus the source type, so srcType "X" looks up
            // "srcAdapterX". Any lookup error yields null, which validateCommon reports as
            // BAD_SRC_TYPE.
            return ADAPTER_MAP.getExtension(NAME_PREFIX + srcType);
        } catch (Exception e) {
            return null;
        }
    }
}
