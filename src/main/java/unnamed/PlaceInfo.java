/*
 * Holds one place's text fields, each starting as an empty string.
 */
package unnamed;

public final class PlaceInfo {
	public String name = "";
	public String address = "";
	public String url = "";
	public String description = "";
}
