/*
 * Row of the presets table; every field starts null, lacking initializers.
 */
package jp.lg.tokushima.naka.town.bousaiapp.db.entities;

import java.io.Serializable;

public class PresetEntity implements Serializable {

	public Long id;
	public String name;
	public String time;
	public Double lat;
	public Double lng;
}
