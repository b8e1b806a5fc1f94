// Stand-in for the host platform: a list column named in the list metadata.
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private boolean fixed;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public boolean isFixed() {
        return fixed;
    }
}
