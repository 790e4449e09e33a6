/*
 * Represents a sign by its index into the R.array.signs string resource, with any leading article
 * split off from the name. Names and articles are parsed once into static arrays on first use, and
 * getSignFor caches one instance per index in a static SparseArray, so every lookup of an index
 * returns the same object. Nothing resets these statics, so names and articles keep the resources
 * of the first context that loaded them.
 */
package com.cyrolio.astrowoche.model;

import android.content.Context;
import android.util.SparseArray;

import com.cyrolio.android.util.StringUtils;
import com.cyrolio.astrowoche.R;

public class Sign {
	private static String[] signNames;
	private static String[] signArticles;
	// caches
	private static SparseArray<Sign> instances;

	private int position;
	private String article;
	// localized name
	private String name;

	private Sign(Context context, int pos) {
		position = pos;
		forceNamesInitialized(context);
		// A position outside the resource array throws ArrayIndexOutOfBoundsException before
		// anything is cached.
		name = signNames[position];
		article = signArticles[position];
	}

	/**
	 * Get the singleton instance of a specific sign
	 */
	public static Sign getSignFor(Context context, int pos) {
		if (instances == null) {
			instances = new SparseArray<Sign>();
		}
		Sign inst = instances.get(pos);
		if (inst == null) {
			inst = new Sign(context, pos);
			instances.put(pos, inst);
		}
		return instances.get(pos);
	}

	public static Sign getSignFor(Context context, String name) {
		String[] signNames = getSignNames(context);
		Sign s = null;
		name = name.toLowerCase();
		// The name is lowercased and matched with startsWith, so input with extra text after a
		// sign name still matches, and the loop stops at the earliest entry that is a prefix. No
		// match returns null; a null name throws.
		for (int i = 0; s == null && i < signNames.length; i++) {
			String lcSignName = signNames[i].toLowerCase();
			if (name.startsWith(lcSignName)) {
				s = getSignFor(context, i);
			}
		}
		return s;
	}

	public static String[] getSignNames(Context context) {
		forceNamesInitialized(context);
		return signNames;
	}

	public static Sign[] getAllSigns(Context context) {
		String[] signNames = getSignNames(context);
		Sign[] signs = new Sign[signNames.length];
		for (int i = 0; i < signNames.length; i++) {
			signs[i] = getSignFor(context, i);
		}
		return signs;
	}

	public int getPosition() {
		return position;
	}

	public String getArticle() {
		return article;
	}

	public String getName() {
		return name;
	}

	public String getInternalName() {
		// Gives a lowercase name with umlauts replaced by StringUtils, for use where only plain
		// characters fit.
		return StringUtils.replaceUmlauts(name).toLowerCase();
	}

	public static int getSignCount(Context context) {
		return getSignNames(context).length;
	}

	// ****************************************************************
	// private methods
	// ****************************************************************

	private static void setSignNamesAndArticles(String[] completeNames) {
		signNames = new String[completeNames.length];
		signArticles = new String[completeNames.length];
		int i = 0;
		for (String completeName : completeNames) {
			String article = null;
			String name = null;
			// Splits at the first space only when it is past index 0: "der Löwe" yields article
			// "der" and name "Löwe", while an entry without a space keeps a null article.
			int delimPos = completeName.indexOf(" ");
			if (delimPos > 0) {
				article = completeName.substring(0, delimPos);
				name = completeName.substring(delimPos + 1);
			} else {
				name = completeName;
			}
			signNames[i] = name;
			signArticles[i] = article;
			i++;
		}
	}

	private static void forceNamesInitialized(Context context) {
		// Only the null check guards loading, so the resource array is read once per process.
		if (signNames == null) {
			String[] completeNames = context.getResources().getStringArray(R.array.signs);
			setSignNamesAndArticles(completeNames);
		}
	}
}
