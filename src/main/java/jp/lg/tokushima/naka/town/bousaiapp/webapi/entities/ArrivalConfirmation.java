/*
 * Response type carrying only the base result code and message.
 */
package jp.lg.tokushima.naka.town.bousaiapp.webapi.entities;

public class ArrivalConfirmation extends NakachoBaseEntity {

}
