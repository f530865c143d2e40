/*
 * Base grid cell holding an id, a layout id and a size, which every subclass passes up through
 * this constructor.
 */
package jp.ne.gallenor.lib.models.grids;

public class GridItem {

	public int id;
	public int layoutId;
	public int size;

	public GridItem(int id, int layout_id, int size) {
		this.id = id;
		this.layoutId = layout_id;
		this.size = size;
	}
}
