// Stand-in for the salary-and-tax platform's key-value pair: an id, a string key and a localized value.
package kd.sit.sitbp.common.util;

import kd.bos.dataentity.entity.LocaleValue;

public class StringMapKeyValue extends BaseKeyValue {
    private String key;
    private LocaleValue value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(LocaleValue value) {
        this.value = value;
    }
}
