/*
 * A grid list row with text, text and background colours, and an image id on each side with its
 * own background colour. It also has a bottom border. The three constructors add fields in stages.
 * The shortest leaves both image background colours at zero and the border on with colour zero.
 * The middle one adds the two image background colours. The longest also sets the border flag and
 * the border colour.
 */
package jp.ne.gallenor.lib.models.grids;

public class ListItem extends GridItem {

	public String text;
	public int text_color;
	public int bg_color;
	public int left_image_id;
	public int right_image_id;
	public int left_image_bg_color = 0;
	public int right_image_bg_color = 0;
	public boolean is_border_bottom = true;
	public int border_bottom_color = 0;

	public ListItem(int id, int layout_id, int size, String text, int text_color, int bg_color, int left_image_id, int right_image_id) {
		super(id, layout_id, size);
		this.text = text;
		this.text_color = text_color;
		this.bg_color = bg_color;
		this.left_image_id = left_image_id;
		this.right_image_id = right_image_id;
	}

	public ListItem(int id, int layout_id, int size, String text, int text_color, int bg_color, int left_image_id, int right_image_id, int left_image_bg_color, int right_image_bg_color) {
		super(id, layout_id, size);
		this.text = text;
		this.text_color = text_color;
		this.bg_color = bg_color;
		this.left_image_id = left_image_id;
		this.right_image_id = right_image_id;
		this.left_image_bg_color = left_image_bg_color;
		this.right_image_bg_color = right_image_bg_color;
	}

	public ListItem(int id, int layout_id, int size, String text, int text_color, int bg_color, int left_image_id, int right_image_id, int left_image_bg_color, int right_image_bg_color,boolean is_border_bottom, int border_bottom_color) {
		super(id, layout_id, size);
		this.text = text;
		this.text_color = text_color;
		this.bg_color = bg_color;
		this.left_image_id = left_image_id;
		this.right_image_id = right_image_id;
		this.left_image_bg_color = left_image_bg_color;
		this.right_image_bg_color = right_image_bg_color;
		// Only this constructor can turn the bottom border off, since the field starts as true.
		this.is_border_bottom=is_border_bottom;
		this.border_bottom_color=border_bottom_color;
	}
}
