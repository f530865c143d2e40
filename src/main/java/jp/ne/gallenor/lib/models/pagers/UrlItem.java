/*
 * A titled URL with a link mode that is meant to be one of the three constants. The constructor
 * stores any int without checking it.
 */
package jp.ne.gallenor.lib.models.pagers;

public class UrlItem {

	public String title;
	public String url;
	public int link_mode;

    public static final int SAME_DOMAIN = 1;
    public static final int INTENT      = 2;
    public static final int DISABLE     = 3;

	public UrlItem(String title, String url, int link_mode) {
		this.title = title;
		this.url = url;
		this.link_mode = link_mode;
	}
}
