/*
 * Holds descriptive texts for one sign on a date, covering character, food and props, and passes
 * them between components as a Parcelable. The sign is written as its position and read back
 * through Sign.getSignFor with the application context, giving the shared cached instance. The
 * write and read methods must keep the same field order and types, since a parcel stores values
 * without names.
 */
package com.cyrolio.astrowoche.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrolio.astrowoche.app.AstrowocheApplication;

import java.util.Date;

public class SignInfo implements Parcelable {

	private int id;
	private Date date;
	private Sign sign;
	private String character;
	private String food;
	private String props;

	public SignInfo(Date date, Sign sign) {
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

	public String getCharacter() {
		return character;
	}

	public void setCharacter(String character) {
		// Text setters trim their input, so a null argument throws NullPointerException.
		this.character = character.trim();
	}

	public String getFood() {
		return food;
	}

	public void setFood(String food) {
		this.food = food.trim();
	}

	public String getProps() {
		return props;
	}

	public void setProps(String props) {
		this.props = props.trim();
	}

	@Override
	public String toString() {
		return "SignInfo{" + "id=" + id + ", date=" + date + ", sign=" + sign + ", character='" + character + '\'' + ", food='" + food + '\'' + ", props='" + props + '\'' + '}';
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
		// Writing needs non-null date and sign; an id never set goes out as 0.
		dest.writeLong(date.getTime());
		dest.writeInt(sign.getPosition());
		dest.writeString(character);
		dest.writeString(food);
		dest.writeString(props);
	}

	public SignInfo(Parcel src) {
		readFromParcel(src);
	}

	protected void readFromParcel(Parcel src) {
		id = src.readInt();
		long dateInMillis = src.readLong();
		date = new Date(dateInMillis);
		int signOrd = src.readInt();
		// A parcel carries no Context, hence the application context for resolving the sign
		// position.
		sign = Sign.getSignFor(AstrowocheApplication.getAppContext(), signOrd);
		character = src.readString();
		food = src.readString();
		props = src.readString();
	}

	public static final Parcelable.Creator<SignInfo> CREATOR = new Parcelable.Creator<SignInfo>() {
		@Override
		public SignInfo createFromParcel(Parcel src) {
			return new SignInfo(src);
		}

		@Override
		public SignInfo[] newArray(int size) {
			return new SignInfo[size];
		}
	};

}
