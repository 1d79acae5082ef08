// Stand-in for the platform's create-date property.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {

    public CreateDateProp(String name) {
        super(name);
    }
}
