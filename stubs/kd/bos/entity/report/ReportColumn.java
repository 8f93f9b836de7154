// Stand-in for the host report platform's class of this name.
package kd.bos.entity.report;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ReportColumn extends AbstractReportColumn {
    private String fieldType;
    private String entityId;
    private String displayProp;
    private String refBasedataProp;
    private String measureUnitField;
    private DynamicProperty fieldProperty;
    private ColumnStyle style;
    private boolean zeroShow;
    private int scale;
    private int checkBoxReportShowStyle;

    public static ReportColumn createBaseDataColumn(String fieldKey, String entityId) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setFieldType("basedata");
        column.entityId = entityId;
        return column;
    }

    public static ReportColumn createBaseDataPropColumn(String fieldKey, String refBasedataProp, String displayProp) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setFieldType("basedataprop");
        column.refBasedataProp = refBasedataProp;
        column.displayProp = displayProp;
        return column;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }

    public void setFieldProperty(DynamicProperty fieldProperty) {
        this.fieldProperty = fieldProperty;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setCheckBoxReportShowStyle(int checkBoxReportShowStyle) {
        this.checkBoxReportShowStyle = checkBoxReportShowStyle;
    }
}
