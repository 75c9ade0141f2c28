/*
 * One settings row: celltype picks the adapter's layout, cellid identifies the row to the screen,
 * and bHasBottomLine tells the holder whether to show its divider.
 */
package mykj.ks380.com.Adapter;

/*
 * 设置列表的一行: celltype 决定行的样式, cellid 标识行
 */
public class LuSettingItem {

    public int celltype = 0;
    public String cellid = null;
    public boolean bHasBottomLine = false;

    public LuSettingItem(int celltype, String cellid) {
        this(celltype, cellid, false);
    }

    public LuSettingItem(int celltype, String cellid, boolean bHasBottomLine) {
        this.celltype = celltype;
        this.cellid = cellid;
        this.bHasBottomLine = bHasBottomLine;
    }
}
