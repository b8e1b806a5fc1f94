// Stand-in for the host platform: one column head of an HR export.
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {
    private final String key;
    private final String name;

    public HRExportHeadObject(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
