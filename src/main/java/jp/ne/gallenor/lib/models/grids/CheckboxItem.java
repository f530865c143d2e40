/*
 * A grid cell that adds a text label and a checked flag to the id, layout id and size kept by
 * GridItem.
 */
package jp.ne.gallenor.lib.models.grids;

public class CheckboxItem extends GridItem {

	public String text;
	public boolean checked;

	public CheckboxItem(int id, int layout_id, int size, String text, boolean checked) {
		super(id, layout_id, size);
		this.text = text;
		this.checked = checked;
	}
}
