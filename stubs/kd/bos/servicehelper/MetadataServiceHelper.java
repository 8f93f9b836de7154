// Stand-in for the host report platform's class of this name.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.HostData;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = new MainEntityType();
        fill(type, entityName, HostData.metadata(entityName));
        return type;
    }

    private static void fill(DynamicObjectType type, String typeName, JSONObject metadata) {
        type.setName(typeName);
        type.setAlias(metadata.getString("alias"));
        type.setDisplayName(new LocaleString(metadata.getString("displayName")));
        JSONObject properties = metadata.getJSONObject("properties");
        for (String name : properties.keySet()) {
            JSONObject meta = properties.getJSONObject(name);
            DynamicProperty property;
            if (meta.containsKey("basedata")) {
                BasedataProp basedata = new BasedataProp();
                basedata.setBaseEntityId(meta.getString("basedata"));
                basedata.setComplexType(getDataEntityType(meta.getString("basedata")));
                property = basedata;
            } else if (meta.containsKey("entry")) {
                DynamicCollectionProperty collection = new DynamicCollectionProperty();
                collection.setItemType(new DynamicObjectType());
                fill(collection.getItemType(), name, meta.getJSONObject("entry"));
                property = collection;
            } else {
                // Each field that has neither basedata nor entry becomes a DecimalProp or a
                // TextProp in this stub, whereas the platform's metadata service gives every field
                // its own property class, such as a date or combo property.
                property = "decimal".equals(meta.getString("type")) ? new DecimalProp() : new TextProp();
            }
            property.setName(name);
            property.setAlias(meta.getString("alias"));
            property.setDisplayName(new LocaleString(meta.getString("displayName")));
            type.addProperty(property);
        }
    }
}
