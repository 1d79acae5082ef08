// Stand-in for the platform's modifier property: a reference to the modifying user.
package kd.bos.entity.property;

public class ModifierProp extends BasedataProp {

    public ModifierProp(String name) {
        super(name, "bos_user");
    }
}
