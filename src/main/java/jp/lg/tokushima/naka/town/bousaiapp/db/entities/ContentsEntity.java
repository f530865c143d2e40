/*
 * Row of the contents table, read back by db.query; every field starts at zero or empty except id,
 * which stays null.
 */
package jp.lg.tokushima.naka.town.bousaiapp.db.entities;

import java.io.Serializable;

public class ContentsEntity implements Serializable {

	public Long id;
	public Integer contents_id = 0;
	public Integer parent_id = 0;
	public String title = "";
	public String contents_type = "";
	public String path = "";
	public Long version = 0L;
	public Long time = 0L;

}
