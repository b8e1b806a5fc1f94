// Stand-in for the host platform: the HR data helper over the in-memory store (one entity per helper).
package kd.hr.hbp.business.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject queryOne(Object pk) {
        return Store.load(entityName, pk);
    }

    /** The whole row is loaded whatever fields are asked; dotted paths read through references. */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public boolean isExists(Object pk) {
        return pk != null && Store.exists(entityName, pk);
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.query(entityName, filters, null).isEmpty();
    }

    /** Inserts when the id is 0 (the store hands out a new id), else updates; returns the pk. */
    public Object saveOne(DynamicObject obj) {
        return Store.save(obj);
    }

    public void updateOne(DynamicObject obj) {
        Store.save(obj);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return Store.newObject(entityName);
    }
}
