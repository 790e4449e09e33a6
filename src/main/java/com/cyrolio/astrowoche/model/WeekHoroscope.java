/*
 * Holds one week horoscope, with date and sign fixed at construction and an id and six text fields
 * set later; each text setter trims leading and trailing whitespace before storing.
 */
package com.cyrolio.astrowoche.model;

import java.util.Date;

/**
 * One week horoscope of a sign. Setters trim, so a null argument throws NullPointerException.
 */
public class WeekHoroscope {

	/**
	 * 0 until setId is called; the class never sets it itself.
	 */
	private int id;
	private Date date;
	private Sign sign;
	/**
	 * Each text field stays null until its setter runs, and toString then prints it as 'null' in
	 * quotes.
	 */
	private String headline;
	private String intro;
	private String text;
	private String advice;
	private String motto;
	private String author;

	public WeekHoroscope(Date date, Sign sign) {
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
		// A headline with a trailing newline, for example, is stored without it.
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

	public String getAdvice() {
		return advice;
	}

	public void setAdvice(String advice) {
		this.advice = advice.trim();
	}

	public String getMotto() {
		return motto;
	}

	public void setMotto(String motto) {
		this.motto = motto.trim();
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author.trim();
	}

	@Override
	public String toString() {
		return "WeekHoroscope{" + "id=" + id + ", date=" + date + ", sign=" + sign + ", headline='" + headline + '\'' + ", intro='" + intro + '\'' + ", text='" + text + '\''
				+ ", advice='" + advice + '\'' + ", motto='" + motto + '\'' + ", author='" + author + '\'' + '}';
	}
}
