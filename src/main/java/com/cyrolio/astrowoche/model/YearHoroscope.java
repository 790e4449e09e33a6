/*
 * Holds one year horoscope: date and sign fixed at construction, an id set later, and a headline,
 * intro and text trimmed by their setters.
 */
package com.cyrolio.astrowoche.model;

import java.util.Date;

/**
 * One year horoscope of a sign. Setters trim, so a null argument throws NullPointerException.
 */
public class YearHoroscope {

	/**
	 * 0 until setId is called; the class never sets it itself.
	 */
	private int id;
	private Date date;
	private Sign sign;
	/**
	 * These stay null until set, and toString then prints them as 'null' in quotes.
	 */
	private String headline;
	private String intro;
	private String text;

	public YearHoroscope(Date date, Sign sign) {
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

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline.trim();
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro.trim();
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text.trim();
	}

	@Override
	public String toString() {
		return "YearHoroscope{" + "id=" + id + ", date=" + date + ", sign=" + sign + ", headline='" + headline + '\'' + ", intro='" + intro + '\'' + ", text='" + text + '\'' + '}';
	}
}
