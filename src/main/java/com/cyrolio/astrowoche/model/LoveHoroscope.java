/*
 * Holds one love horoscope: date and sign fixed at construction, an id set later, and a trimmed
 * headline and per-sign texts set by setters.
 */
package com.cyrolio.astrowoche.model;

import java.util.Arrays;
import java.util.Date;

/**
 * The love horoscope of a sign for one week: a headline and one text per sign, indexed by the
 * other sign's position. An entry may be null.
 */
public class LoveHoroscope {

	/**
	 * 0 until setId is called; the class never sets it itself.
	 */
	private int id;
	private Date date;
	private Sign sign;
	private String headline;
	private String[] texts;

	public LoveHoroscope(Date date, Sign sign) {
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
		// Trims like the other models, so a null headline throws.
		this.headline = headline.trim();
	}

	public String[] getTexts() {
		return texts;
	}

	public void setTexts(String[] texts) {
		// The array is stored and returned as is, so a caller's later changes to it show through
		// getTexts.
		this.texts = texts;
	}

	@Override
	public String toString() {
		// Arrays.toString prints the entries, null ones as null.
		return "LoveHoroscope{" + "id=" + id + ", date=" + date + ", sign=" + sign + ", headline='" + headline + '\'' + ", texts=" + Arrays.toString(texts) + '}';
	}
}
