// Stand-in for the host platform: a stored reference to a row of another entity ("entity#id").
package kd.bos.dataentity.entity;

public final class Ref {
    private final String entity;
    private final Object id;

    public Ref(String entity, Object id) {
        this.entity = entity;
        this.id = id;
    }

    public String getEntity() {
        return entity;
    }

    public Object getId() {
        return id;
    }

    @Override
    public String toString() {
        return entity + "#" + id;
    }
}
