/*
 * Holds track metadata, stream and link URLs, and user flags. Identity comes only from the int id:
 * equals and hashCode both ignore every other field. toString lists readable fields but leaves out
 * id, uid, artist_details and reported.
 */
package com.dorbevan.model;

public class Track extends BaseModelObject {
	public String name;
	public String uid;
	public String performer;
	public String release_name;
	public String year;
	public String track_file_stream_url;
	public String url;
	public boolean faved_by_current_user;
	public int id;
	public ArtistDetails artist_details;
	public int duration;
	public String buy_link;
	public boolean reported;
	public String you_tube_id;
	public String stream_source;

	private static final long serialVersionUID = 9103908275372507068L;

	@Override
	public boolean equals(Object object)
	{
		boolean sameSame = false;

		// Subclass instances also pass this check, so they compare by id too.
		if (object != null && object instanceof Track)
		{
			// Two tracks with id 42 are equal even if their names differ, and every track whose id
			// was never set shares the value 0.
			sameSame = this.id == ((Track) object).id;
		}

		return sameSame;
	}

	@Override
	public int hashCode()
	{
		// The hash is the id itself, so tracks that are equal always hash alike; a HashSet keeps
		// one track per id.
		int hashCode = this.id;
		return hashCode;
	}
	
	@Override
	public String toString() {
		return "Track{" +
				"name='" + name + '\'' +
				", performer='" + performer + '\'' +
				", release_name='" + release_name + '\'' +
				", year='" + year + '\'' +
				", track_file_stream_url='" + track_file_stream_url + '\'' +
				", url='" + url + '\'' +
				", faved_by_current_user=" + faved_by_current_user +
				", duration=" + duration +
				", buy_link='" + buy_link + '\'' +
				", you_tube_id='" + you_tube_id + '\'' +
				", stream_source='" + stream_source + '\'' +
				'}';
	}
}
