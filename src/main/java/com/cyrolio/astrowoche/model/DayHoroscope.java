/*
 * Holds one sign's horoscope for a date, made of an intro and morning, noon and evening texts, and
 * passes it between components as a Parcelable. writeToParcel and readFromParcel must list the
 * fields in the same order and with the same types, or the values read back shift into the wrong
 * fields. The sign travels as its position and is rebuilt through the cached Sign lookup.
 */
package com.cyrolio.astrowoche.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrolio.astrowoche.app.AstrowocheApplication;

import java.util.Date;

public class DayHoroscope implements Parcelable {

	private int id;
	private Date date;
	private Sign sign;
	private String intro;
	private String morningText;
	private String noonText;
	private String eveningText;

	public DayHoroscope(Date date, Sign sign) {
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

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		// Each text setter trims its input, so passing null throws NullPointerException instead of
		// storing null.
		this.intro = intro.trim();
	}

	public String getMorningText() {
		return morningText;
	}

	public void setMorningText(String morningText) {
		this.morningText = morningText.trim();
	}

	public String getNoonText() {
		return noonText;
	}

	public void setNoonText(String noonText) {
		this.noonText = noonText.trim();
	}

	public String getEveningText() {
		return eveningText;
	}

	public void setEveningText(String eveningText) {
		this.eveningText = eveningText.trim();
	}

	@Override
	public String toString() {
		return "DayHoroscope{" + "id=" + id + ", date=" + date + ", sign=" + sign + ", intro='" + intro + '\'' + ", morningText='" + morningText + '\'' + ", noonText='" + noonText + '\''
				+ ", eveningText='" + eveningText + '\'' + '}';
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
		// Writing needs non-null date and sign; the id is written as 0 if setId was never called.
		dest.writeLong(date.getTime());
		dest.writeInt(sign.getPosition());
		dest.writeString(intro);
		dest.writeString(morningText);
		dest.writeString(noonText);
		dest.writeString(eveningText);
	}

	public DayHoroscope(Parcel src) {
		readFromParcel(src);
	}

	protected void readFromParcel(Parcel src) {
		id = src.readInt();
		long dateInMillis = src.readLong();
		date = new Date(dateInMillis);
		int signOrd = src.readInt();
		// Uses the application context because a parcel carries no Context; the result is the
		// shared cached Sign for that position.
		sign = Sign.getSignFor(AstrowocheApplication.getAppContext(), signOrd);
		intro = src.readString();
		morningText = src.readString();
		noonText = src.readString();
		eveningText = src.readString();
	}

	/**
	 * Android uses this creator to rebuild instances and arrays from a parcel through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<DayHoroscope> CREATOR = new Parcelable.Creator<DayHoroscope>() {
		@Override
		public DayHoroscope createFromParcel(Parcel src) {
			return new DayHoroscope(src);
		}

		@Override
		public DayHoroscope[] newArray(int size) {
			return new DayHoroscope[size];
		}
	};

}
