/*
 * A grid cell showing one image with a background colour, a gravity, a width limit and an optional
 * bottom border.
 */
package jp.ne.gallenor.lib.models.grids;

public class ListImageItem extends GridItem {

	public int image_id;
	public int bg_color;
	public int gravity;
	public int max_width;
	public boolean is_border_bottom;
	public int border_bottom_color;

	public ListImageItem(int id, int layout_id, int size, int bg_color, int image_id, int gravity, int max_width_ratio,boolean is_border_bottom, int border_bottom_color) {
		super(id, layout_id, size);
		this.bg_color = bg_color;
		this.image_id = image_id;
		// The max_width_ratio argument is stored in max_width unchanged. The argument order
		// differs from the field order, with bg_color coming before image_id.
		this.max_width = max_width_ratio;
		this.gravity = gravity;
		this.border_bottom_color = border_bottom_color;
		this.is_border_bottom = is_border_bottom;
	}
}
