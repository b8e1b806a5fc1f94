// Stand-in for the host platform: an entity type read from the project's metadata (or a schemaless one).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.FieldProp;

/**
 * A plain holder that EntityMetadataCache fills from the JSON file, with plug-ins, controls,
 * operations and list settings kept on the type itself. A new type stays schemaless until that
 * loader clears the flag.
 */
public class MainEntityType {
    private final String name;
    String formId;
    String table;
    String kind;
    String caption;
    boolean schemaless = true;
    final List<String> plugins = new ArrayList<>();
    final Map<String, String> controls = new LinkedHashMap<>();
    final Map<String, String> operations = new LinkedHashMap<>();
    final List<String> listPlugins = new ArrayList<>();
    final List<String> listColumns = new ArrayList<>();
    final Map<String, String> listOperations = new LinkedHashMap<>();
    final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public MainEntityType(String name) {
        this.name = name;
        this.formId = name;
        this.table = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    // ---- host internals ----

    public FieldProp field(String key) {
        IDataEntityProperty p = properties.get(key);
        return p instanceof FieldProp ? (FieldProp) p : null;
    }

    public boolean isSchemaless() {
        return schemaless;
    }

    public boolean isBill() {
        return "bill".equals(kind);
    }

    public String getFormId() {
        return formId;
    }

    public String getTable() {
        return table;
    }

    public String getCaption() {
        return caption;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public Map<String, String> getControls() {
        return controls;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    public List<String> getListColumns() {
        return listColumns;
    }

    /** The type of an operation key: the form's operations first, then the list's. */
    public String operationType(String key, boolean listFirst) {
        String t = listFirst ? listOperations.get(key) : operations.get(key);
        if (t == null) {
            t = listFirst ? operations.get(key) : listOperations.get(key);
        }
        return t;
    }
}
