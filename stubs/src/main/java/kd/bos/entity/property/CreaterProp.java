// Stand-in for the platform's creator property: a reference to the creating user.
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {

    public CreaterProp(String name) {
        super(name, "bos_user");
    }
}
