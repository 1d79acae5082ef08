// Stand-in for the platform's modify-date property.
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {

    public ModifyDateProp(String name) {
        super(name);
    }
}
