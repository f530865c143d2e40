/*
 * A grid cell with an image id and a title, plus an optional background colour, text colour and
 * text size in pixels. Each of the four constructors sets one more optional value than the one
 * before it, so whatever a shorter form leaves out stays at zero.
 */
package jp.ne.gallenor.lib.models.grids;

public class IconWithTextItem extends GridItem {

	public int image_id;
	public String title;
	public int bg_color = 0;
	public int text_color = 0;
	public float text_size_px = 0;

	public IconWithTextItem(int id, int layout_id, int size, int image_id, String title) {
		super(id, layout_id, size);
		this.image_id = image_id;
		this.title = title;
	}

	public IconWithTextItem(int id, int layout_id, int size, int image_id, String title, int color) {
		super(id, layout_id, size);
		this.image_id = image_id;
		this.title = title;
		// The color argument becomes the background colour, bg_color.
		this.bg_color = color;
	}

	public IconWithTextItem(int id, int layout_id, int size, int image_id, String title, int color, int text_color) {
		super(id, layout_id, size);
		this.image_id = image_id;
		this.title = title;
		this.bg_color = color;
		this.text_color = text_color;
	}

	public IconWithTextItem(int id, int layout_id, int size, int image_id, String title, int color, int text_color, float text_size_px) {
		super(id, layout_id, size);
		this.image_id = image_id;
		this.title = title;
		this.bg_color = color;
		this.text_color = text_color;
		this.text_size_px = text_size_px;
	}
}
