/*
 * Base form plugin whose subclasses fill in the default business reason once the platform has
 * created a new bill's data.
 */
package kd.hr.ham.formplugin.web.common.hpfs;

import java.util.EventObject;

import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 业务事由（变动操作）插件基类：新建单据时设置默认业务事由
 */
public abstract class CommonChgActionPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefaultAffaction();
    }

    /**
     * 设置默认业务事由
     */
    protected abstract void setDefaultAffaction();
}
