// Stand-in for the host report platform's class of this name.
package kd.bos.entity.report;

public class ColumnStyle {
    private String textAlign;

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
