/*
 * A menu entry holding a title and an icon as boxed Integers, either of which may be null.
 */
package jp.ne.gallenor.lib.models.menu;

public class NavigationMenuItem {

	public Integer title;
	public Integer icon;

	public NavigationMenuItem(Integer title, Integer icon) {
		this.title = title;
		this.icon = icon;
	}
}
