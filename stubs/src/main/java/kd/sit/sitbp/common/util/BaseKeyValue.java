// Stand-in for the salary-and-tax platform's key-value base: an id.
package kd.sit.sitbp.common.util;

import java.io.Serializable;

public class BaseKeyValue implements Serializable {
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
