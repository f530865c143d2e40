/*
 * Row of the information table, filled by InformationModel queries and written back by its insert
 * and update. The constructor sets every field except id to an empty string, and last_update to 0,
 * so a freshly built entity carries no nulls; id stays null until the row is read back. Flags such
 * as is_acquired and is_read are kept as text and compared against 'true' or 'false' in SQL.
 */
package jp.lg.tokushima.naka.town.bousaiapp.db.entities;

import java.io.Serializable;

public class InformationEntity implements Serializable {
	public Long id;
	public String push_id;
	public String push_type;
	public String message;
	public String category;
	public String headline;
	public String detail;
	public String detail_en;
	public String url;
	public String url2;
	public String audio_url;
	public String publisher;
	public String report_time;
	public String is_acquired;
	public Long last_update;
	public String transmit_id;
	public String transmit_type;
	public String confirmation_mode;
	public String request_result;
	public String goo_distribution_group;
	public String is_read;
	public String confirmed_status;

	public InformationEntity() {
		this.push_id = "";
		this.push_type = "";
		this.message = "";
		this.category = "";
		this.headline = "";
		this.detail = "";
		this.detail_en = "";
		this.url = "";
		this.url2 = "";
		this.audio_url = "";
		this.publisher = "";
		this.report_time = "";
		this.is_acquired = "";
		this.last_update = 0L;
		this.transmit_id = "";
		this.transmit_type = "";
		this.confirmation_mode = "";
		this.request_result = "";
		this.goo_distribution_group = "";
		this.is_read = "";
		this.confirmed_status = "";
	}
}
