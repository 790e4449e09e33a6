/*
 * Immutable holder for one tarot card's name, its love, job, finance, health and general texts,
 * and the drawable resource id used to show it. All values are set once in the constructor and
 * only read afterwards.
 */
package com.cyrolio.astrowoche.model;

public class TarotCard {

	private String name;
	private String loveText;
	private String jobText;
	private String financeText;
	private String healthText;
	private String commonText;
	/**
	 * An Android resource id for the card image, passed straight to the constructor without
	 * checks.
	 */
	private int bitmapResId;

	public TarotCard(String name, String loveText, String jobText, String financeText, String healthText, String commonText, int bitmapResId) {
		this.name = name;
		this.loveText = loveText;
		this.jobText = jobText;
		this.financeText = financeText;
		this.healthText = healthText;
		this.commonText = commonText;
		this.bitmapResId = bitmapResId;
	}

	public String getName() {
		return name;
	}

	public String getLoveText() {
		return loveText;
	}

	public String getJobText() {
		return jobText;
	}

	public String getFinanceText() {
		return financeText;
	}

	public String getHealthText() {
		return healthText;
	}

	public String getCommonText() {
		return commonText;
	}

	public int getBitmapResId() {
		return bitmapResId;
	}
}
