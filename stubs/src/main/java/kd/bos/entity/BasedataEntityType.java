// Stand-in for the platform's stored entity type; every stored entity here has one.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }
}
