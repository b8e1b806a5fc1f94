/*
 * Maps a side-type code to the five field names that describe that side's position.
 */
package kd.hr.ham.common.dispatch.bean;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * 任职方式字段配置，按类型取一侧的字段：
 * 1 派出，2 计划派入，3 派入，4 派返单的派返侧，5 派返单的派入侧
 */
public class PosPatternConfig {

    /**
     * Keys are the strings "1" to "5", and an unknown key returns null. For example,
     * CONFIG.get("4").getPosKey() gives "positionback". Types 3 and 5 share positionin and jobin
     * but differ in their pattern, standard post and superior keys.
     */
    public static final Map<String, PosPatternConfigBean> CONFIG = ImmutableMap.<String, PosPatternConfigBean>builder()
            .put("1", new PosPatternConfigBean("pospatternout", "standardposout", "positionout", "jobout", "dispatchasuperior"))
            .put("2", new PosPatternConfigBean("radiogroupfield", "planstandardposin", "planpositionin", "planjob", "dispatchplansup"))
            .put("3", new PosPatternConfigBean("inradiogroupfield", "standardposin", "positionin", "jobin", "dispatchinsuperior"))
            .put("4", new PosPatternConfigBean("pospatternback", "poststandardback", "positionback", "jobback", "superiorback"))
            .put("5", new PosPatternConfigBean("pospatternin", "poststandardin", "positionin", "jobin", "insuperior"))
            .build();

    /**
     * Holds only the static table; the class is never instantiated.
     */
    private PosPatternConfig() {
    }
}
