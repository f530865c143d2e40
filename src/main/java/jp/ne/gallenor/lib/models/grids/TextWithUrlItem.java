/*
 * A grid cell pairing a title with a URL string, on top of the shared grid fields.
 */
package jp.ne.gallenor.lib.models.grids;

public class TextWithUrlItem extends GridItem {

	public String title;
	public String url;

	public TextWithUrlItem(int id, int layout_id, int size, String title, String url) {
		super(id, layout_id, size);
		this.title = title;
        this.url = url;
	}
}
