/*
 * Carries one album track's metadata as strings and is Parcelable, so it can travel between
 * Android components. The parcel order differs from the declaration order: ID through Genre, then
 * Publisher, FileSize, AlbumArt, Preview, PurchaseType, ValidUntilDate, Playlists, Composer,
 * Label, ContentType and Update. Only agreement between writeToParcel and readFromParcel matters,
 * because values are read back by position.
 */
package com.garsalia.smartmusik.api.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackAlbum implements Parcelable{

	public String ID;
	public String IDRing;
	public String Song;
	public String Artist;
	public String Album;
	public String Year;
	public String Genre;
	public String Composer;
	public String Publisher;
	public String Label;
	public String FileSize;
	public String ContentType;
	public String Update;
	public String Playlists;
	public String Preview;
	public String AlbumArt;
	/**
	 * PurchaseType and ValidUntilDate default to "0"; every other field stays null until it is set
	 * or read from a parcel.
	 */
	public String PurchaseType = "0";
	public String ValidUntilDate = "0";

	public TrackAlbum() {
		
	}
	
	private TrackAlbum(Parcel parcel) {
		readFromParcel(parcel);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Eighteen strings go out in this exact order, and readFromParcel must consume them in the
	 * same order, so a new field belongs at the same position in both methods.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.ID);
		dest.writeString(this.IDRing);
		dest.writeString(this.Song);
		dest.writeString(this.Artist);
		dest.writeString(this.Album);
		dest.writeString(this.Year);
		dest.writeString(this.Genre);
		dest.writeString(this.Publisher);
		dest.writeString(this.FileSize);
		dest.writeString(this.AlbumArt);
		dest.writeString(this.Preview);
		dest.writeString(this.PurchaseType);
		dest.writeString(this.ValidUntilDate);
		dest.writeString(this.Playlists);
		dest.writeString(this.Composer);
		dest.writeString(this.Label);
		dest.writeString(this.ContentType);
		dest.writeString(this.Update);
	}

	/**
	 * Overwrites every field, including the "0" defaults, so a null written for PurchaseType comes
	 * back as null.
	 */
	public void readFromParcel(Parcel parcel) {
		this.ID = parcel.readString();
		this.IDRing = parcel.readString();
		this.Song = parcel.readString();
		this.Artist = parcel.readString();
		this.Album = parcel.readString();
		this.Year = parcel.readString();
		this.Genre = parcel.readString();
		this.Publisher = parcel.readString();
		this.FileSize = parcel.readString();
		this.AlbumArt = parcel.readString();
		this.Preview = parcel.readString();
		this.PurchaseType = parcel.readString();
		this.ValidUntilDate = parcel.readString();
		this.Playlists = parcel.readString();
		this.Composer = parcel.readString();
		this.Label = parcel.readString();
		this.ContentType = parcel.readString();
		this.Update = parcel.readString();
	}
	
	/**
	 * Parcelable requires this field by name; it goes through the private constructor, so each
	 * instance made from a parcel is filled by readFromParcel.
	 */
	public static final Parcelable.Creator<TrackAlbum> CREATOR = new Parcelable.Creator<TrackAlbum>() {
		public TrackAlbum createFromParcel(Parcel parcel) {
			return new TrackAlbum(parcel);
		}
		
		public TrackAlbum[] newArray(int size) {
			return new TrackAlbum[size];
		}
	};

	/**
	 * Prints the fields in parcel order through Playlists; Composer, Label, ContentType and Update
	 * do not appear.
	 */
	@Override
	public String toString() {
		return "TRACK["+ID+", "+IDRing+", "+Song+", "+Artist+", "+Album+", "+Year+", "+Genre+", "+Publisher+", "+FileSize+", "+AlbumArt+", "+Preview+", "+PurchaseType+", "+ValidUntilDate+", "+Playlists+"]";
	}

}
