/*
 * Turns a saved report extension model into an entity type. The model is loaded by id, and each of
 * its column entries becomes one typed property named after the entry's field number. Entries
 * whose parameter lacks a known field type are left out, so the type can hold fewer properties
 * than the model has entries.
 */
package kd.mpscmm.msplan.business.report;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 报表扩展模型辅助
 */
public class ReportExtHelper {

    /**
     * Loads the full model by id, column entries included.
     */
    public static DynamicObject getReportModelConfig(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, "msplan_reportextmodel");
    }

    /**
     * An entity type with one property per configured field, typed by its field type.
     */
    public static MainEntityType createMainEntityType(DynamicObject reportModelConfig) {
        MainEntityType type = new MainEntityType();
        // The type takes the model's number as its name.
        type.setName(reportModelConfig.getString("number"));
        for (DynamicObject entry : reportModelConfig.getDynamicObjectCollection("columnentryentity")) {
            // fieldparam_tag holds JSON whose fieldtype picks the property class. An empty tag
            // gives null, and the entry is then skipped.
            JSONObject fieldParam = JSONObject.parseObject(entry.getString("fieldparam_tag"));
            DynamicProperty prop = fieldParam == null ? null : createProperty(fieldParam.getString("fieldtype"));
            if (prop != null) {
                // The property's name and display name come from the entry's field number and
                // field name.
                prop.setName(entry.getString("fieldnumber"));
                prop.setDisplayName(new LocaleString(entry.getString("fieldname")));
                type.addProperty(prop);
            }
        }
        return type;
    }

    private static DynamicProperty createProperty(String fieldType) {
        // String.valueOf turns a null type into "null", which falls to default instead of throwing
        // in the switch. H and any other unlisted code also give null.
        switch (String.valueOf(fieldType)) {
            case "A":
                return new TextProp();
            case "B":
                return new DecimalProp();
            case "C":
                return new BooleanProp();
            case "D":
                return new IntegerProp();
            case "E":
                return new DateTimeProp();
            case "F":
                return new ComboProp();
            case "G":
                return new BasedataProp();
            case "I":
                return new LongProp();
            default:
                return null;
        }
    }
}
