// Stand-in for the host platform's list event when a row's hyperlink (its bill number) is clicked: the list's entity and the row's id.
package kd.bos.form.events;

public class HyperLinkClickArgs {

    private final String entityId;
    private final Object pkId;

    public HyperLinkClickArgs(String entityId, Object pkId) {
        this.entityId = entityId;
        this.pkId = pkId;
    }

    public String getEntityId() {
        return entityId;
    }

    public Object getPkId() {
        return pkId;
    }
}
