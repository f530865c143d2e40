/*
 * A grid cell carrying an event's title, detail, coordinates, network label and time. The boxed
 * Double and Long fields let each coordinate and the time be null.
 */
package jp.ne.gallenor.lib.models.grids;

public class EventItem extends GridItem {

	public String title;
    public String detail;
    public Double latitude;
    public Double longitude;
    public String network;
    public Long datetime;

	public EventItem(int id, int layout_id, int size, String title, String detail, Double latitude, Double longitude, String network, Long datetime) {
		super(id, layout_id, size);
		this.title = title;
        this.detail = detail;
        this.latitude = latitude;
        this.longitude = longitude;
        this.network = network;
        this.datetime = datetime;
	}
}
