// Stand-in for the platform's localized text: one text for every language.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleValue implements Serializable {
    private final String text;

    public LocaleValue(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
