/*
 * Carries one track's metadata as strings and lets Android pass it between components as a
 * Parcelable. writeToParcel and readFromParcel walk the same seventeen fields in the same order,
 * because a Parcel hands values back by position, not by name. CREATOR rebuilds an instance
 * through the private constructor, which only calls readFromParcel.
 */
package com.garsalia.smartmusik.api.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Track implements Parcelable{

	public String ID;
	public String IDRing;
	public String ContentType;
	public String Song;
	public String Artist;
	public String Year;
	public String Genre;
	public String Composer;
	public String Publisher;
	public String Label;
	public String Update;
	public String FileSize;
	public String Preview;
	public String AlbumArt;
	public String AlbumName;
	/**
	 * PurchaseType and PurchaseDate start as "0" rather than null, but a parcel round trip
	 * replaces them with whatever was written, including null.
	 */
	public String PurchaseType = "0";
	public String PurchaseDate = "0";
	
	public Track() {
		
	}
	
	private Track(Parcel parcel) {
		readFromParcel(parcel);
	}
	
	@Override
	public int describeContents() {
		// Returning 0 declares that the parcel holds no special objects such as file descriptors.
		return 0;
	}
	
	/**
	 * A new field must be written here and read in readFromParcel at the same position; any
	 * mismatch shifts every later value into the wrong field. The flags argument is not used.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.ID);
		dest.writeString(this.IDRing);
		dest.writeString(this.ContentType);
		dest.writeString(this.Song);
		dest.writeString(this.Artist);
		dest.writeString(this.Year);
		dest.writeString(this.Genre);
		dest.writeString(this.Composer);
		dest.writeString(this.Publisher);
		dest.writeString(this.Label);
		dest.writeString(this.Update);
		dest.writeString(this.FileSize);
		dest.writeString(this.Preview);
		dest.writeString(this.AlbumArt);
		dest.writeString(this.AlbumName);
		dest.writeString(this.PurchaseType);
		dest.writeString(this.PurchaseDate);
	}
	
	public void readFromParcel(Parcel parcel) {
		this.ID = parcel.readString();
		this.IDRing = parcel.readString();
		this.ContentType = parcel.readString();
		this.Song = parcel.readString();
		this.Artist = parcel.readString();
		this.Year = parcel.readString();
		this.Genre = parcel.readString();
		this.Composer = parcel.readString();
		this.Publisher = parcel.readString();
		this.Label = parcel.readString();
		this.Update = parcel.readString();
		this.FileSize = parcel.readString();
		this.Preview = parcel.readString();
		this.AlbumArt = parcel.readString();
		this.AlbumName = parcel.readString();
		this.PurchaseType = parcel.readString();
		this.PurchaseDate = parcel.readString();
	}
	
	/**
	 * Android looks up this static field by name when unparcelling; newArray only allocates an
	 * array of the requested size filled with nulls.
	 */
	public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
		public Track createFromParcel(Parcel parcel) {
			return new Track(parcel);
		}
		
		public Track[] newArray(int size) {
			return new Track[size];
		}
	};

	/**
	 * Prints the fields in declaration order up to PurchaseType.
	 */
	@Override
	public String toString() {
		return "TRACK["+ID+", "+IDRing+", "+ContentType+", "+Song+", "+Artist+", "+Year+", "+Genre+", "+Composer+", "+Publisher+", "+Label+", "+Update+", "+FileSize+", "+Preview+", "+AlbumArt+", "+AlbumName+", "+PurchaseType+", "+"]";
	}

}
