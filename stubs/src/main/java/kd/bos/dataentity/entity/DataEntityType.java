// Stand-in for the host platform's entity metadata: only the entity's name.
package kd.bos.dataentity.entity;

public class DataEntityType {

    private final String name;

    public DataEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
