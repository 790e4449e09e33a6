/*
 * Links a sign on a date to a tarot card position and passes that link between components as a
 * Parcelable. The sign is written as its position and rebuilt through Sign.getSignFor with the
 * application context, giving the shared cached instance. writeToParcel and readFromParcel must
 * keep the same field order and types.
 */
package com.cyrolio.astrowoche.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrolio.astrowoche.app.AstrowocheApplication;

import java.util.Date;

public class TarotMappingEntry implements Parcelable {

	private int id;
	/**
	 * Stored as a plain int and defaults to 0 until setTarotPosition is called.
	 */
	private int tarotPosition;
	private Date date;
	private Sign sign;

	public TarotMappingEntry(Date date, Sign sign) {
		this.date = date;
		this.sign = sign;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getDate() {
		return date;
	}

	public Sign getSign() {
		return sign;
	}

	public int getTarotPosition() {
		return tarotPosition;
	}

	public void setTarotPosition(int tarotPosition) {
		this.tarotPosition = tarotPosition;
	}

	@Override
	public String toString() {
		return "TarotMappingEntry{" + "id=" + id + ", date=" + date + ", sign=" + sign + ", tarotPosition=" + tarotPosition + '}';
	}

	// ////////////////////////////
	// implements Parcelable
	// ////////////////////////////

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		// Writing needs non-null date and sign; the date travels as milliseconds since the epoch.
		dest.writeLong(date.getTime());
		dest.writeInt(sign.getPosition());
		dest.writeInt(tarotPosition);
	}

	public TarotMappingEntry(Parcel src) {
		readFromParcel(src);
	}

	protected void readFromParcel(Parcel src) {
		id = src.readInt();
		long dateInMillis = src.readLong();
		date = new Date(dateInMillis);
		int signOrd = src.readInt();
		sign = Sign.getSignFor(AstrowocheApplication.getAppContext(), signOrd);
		// Read last because it is written last; the read order must mirror writeToParcel exactly.
		tarotPosition = src.readInt();
	}

	public static final Parcelable.Creator<TarotMappingEntry> CREATOR = new Parcelable.Creator<TarotMappingEntry>() {
		@Override
		public TarotMappingEntry createFromParcel(Parcel src) {
			return new TarotMappingEntry(src);
		}

		@Override
		public TarotMappingEntry[] newArray(int size) {
			return new TarotMappingEntry[size];
		}
	};

}
