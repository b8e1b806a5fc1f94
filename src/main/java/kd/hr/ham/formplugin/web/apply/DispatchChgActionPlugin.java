/*
 * Sets the business reason (affaction) on a new bill only. It computes the field's metadata
 * default, writes that value, then replaces it with DISP_AFFACTION_NEW when the default is
 * DISP_AFFACTION and isNewChgAction returns true for ham_dispatch_hpfs_new.
 */
package kd.hr.ham.formplugin.web.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DefaultValueCalculator;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.entity.property.IFieldHandle;
import kd.hr.ham.business.domain.service.handler.HPFSTemplatePropertyHandler;
import kd.hr.ham.common.dispatch.constants.AffactionConstants;
import kd.hr.ham.formplugin.web.common.hpfs.CommonChgActionPlugin;

public class DispatchChgActionPlugin extends CommonChgActionPlugin {
	
	// 新建单据时按字段默认值设置业务事由
	@Override
	protected void setDefaultAffaction() {
		IDataModel model = getModel();
		DynamicObject dataEntity = model.getDataEntity();
		// A non-zero id means the bill is already saved, so its stored reason is kept.
		if (dataEntity.getLong("id") != 0) {
			return;
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(dataEntity.getDataEntityType().getName());
		IDataEntityProperty property = entityType.getProperties().get("affaction");
		FieldDefValue defValue = ((IFieldHandle) property).getDefValue2();
		// The calculator is built for row index 0 of the bill and evaluates the affaction default
		// from its field definition.
		DefaultValueCalculator calculator = new DefaultValueCalculator(model, dataEntity, 0);
		Object defaultAffaction = calculator.getValue2(model, dataEntity, property, defValue);
		getModel().setValue("affaction", defaultAffaction);
		
		// The second setValue overwrites the first, so only the new-action constant remains when
		// both conditions hold.
		if (AffactionConstants.DISP_AFFACTION.equals(defaultAffaction)
				&& HPFSTemplatePropertyHandler.isNewChgAction("ham_dispatch_hpfs_new")) {
			getModel().setValue("affaction", AffactionConstants.DISP_AFFACTION_NEW);
		}
	}
	
	
}
