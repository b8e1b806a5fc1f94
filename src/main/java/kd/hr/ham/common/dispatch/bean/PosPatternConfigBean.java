/*
 * Immutable set of the five field keys for one position side.
 */
package kd.hr.ham.common.dispatch.bean;

/**
 * 一侧任职方式相关字段：任职方式、标准岗位、岗位、职位、直接上级
 */
public class PosPatternConfigBean {

    private final String patternKey;

    private final String stdPosKey;

    private final String posKey;

    private final String jobKey;

    private final String superiorKey;

    /**
     * All arguments are strings taken by position, so swapped keys compile unnoticed; callers must
     * pass pattern, standard post, post, job, superior in that order.
     */
    public PosPatternConfigBean(String patternKey, String stdPosKey, String posKey, String jobKey, String superiorKey) {
        this.patternKey = patternKey;
        this.stdPosKey = stdPosKey;
        this.posKey = posKey;
        this.jobKey = jobKey;
        this.superiorKey = superiorKey;
    }

    public String getPatternKey() {
        return patternKey;
    }

    public String getStdPosKey() {
        return stdPosKey;
    }

    public String getPosKey() {
        return posKey;
    }

    public String getJobKey() {
        return jobKey;
    }

    public String getSuperiorKey() {
        return superiorKey;
    }
}
