/*
 * Row of the memos table; every field starts null, having no initializer.
 */
package jp.lg.tokushima.naka.town.bousaiapp.db.entities;

import java.io.Serializable;

public class MemoEntity implements Serializable {

	public Long id;
	public String memo;
	public String picture;
	public String time;
	public Double latitude;
	public Double longitude;
}
