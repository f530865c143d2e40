/*
 * A grid cell that adds one text string to the shared id, layout id and size.
 */
package jp.ne.gallenor.lib.models.grids;

public class TextItem extends GridItem {

	public String text;

	public TextItem(int id, int layout_id, int size, String text) {
		super(id, layout_id, size);
		this.text = text;
	}
}
