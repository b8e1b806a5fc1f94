// Stand-in for the host platform: a tip shown at a field.
package kd.bos.form;

import kd.bos.form.fieldtip.DeleteRule;

public class FieldTip {
    public enum FieldTipsLevel {
        Info, Warning, Error
    }

    public enum FieldTipsTypes {
        notNull, others
    }

    private String fieldKey;
    private FieldTipsLevel level;
    private FieldTipsTypes tipsType;
    private String tip;
    private boolean success;
    private DeleteRule deleteRule;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setLevel(FieldTipsLevel level) {
        this.level = level;
    }

    public void setTipsType(FieldTipsTypes tipsType) {
        this.tipsType = tipsType;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setDeleteRule(DeleteRule deleteRule) {
        this.deleteRule = deleteRule;
    }

}
