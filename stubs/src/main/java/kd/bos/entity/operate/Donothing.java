// Stand-in for the host platform's "do nothing" operation: a list operation known by its key, run on an entity.
package kd.bos.entity.operate;

public class Donothing {

    private final String entityId;
    private final String operateKey;

    public Donothing(String entityId, String operateKey) {
        this.entityId = entityId;
        this.operateKey = operateKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
