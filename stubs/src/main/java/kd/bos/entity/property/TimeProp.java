// Stand-in for the platform's time property (no entity here has one; the export formats it like a date).
package kd.bos.entity.property;

public class TimeProp extends DateTimeProp {

    public TimeProp(String name) {
        super(name);
    }
}
